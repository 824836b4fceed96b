/*
 * Draws a red dot that bounces diagonally around a transparent surface stacked above the window.
 * startAnimate sets isDrawing and starts a background thread running run. Each frame, run moves
 * the dot with changeVal, clears the canvas, draws the dot and posts the frame. stopAnimate clears
 * the flag, so the loop ends at its next check. Position and direction persist between runs, so
 * restarting continues from where the dot stopped.
 */
package com.hz.iriszhao.nxtool;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AnimationSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final String TAG = AnimationSurfaceView.class.getSimpleName();
    /**
     * These direction codes are chosen by changeVal; each one adds or subtracts 10 on both axes
     * per frame.
     */
    private static final int RIGHT_TOP = 0;
    private static final int LEFT_TOP = 1;
    private static final int LEFT_DOWN = 2;
    private static final int RIGHT_DOWN = 3;

    /**
     * 控制刷新线程的标识.
     */
    private boolean isDrawing;
    /**
     * 子线程对象.
     */
    Thread thread;
    /**
     * 用于控制 SurfaceView.
     */
    private SurfaceHolder surfaceHolder;
    private ValueAnimator animator;
    private int val = 0;
    private int valX = 0;
    private int valY = 0;

    private int currentDirection = RIGHT_DOWN;

    /**
     * 构造函数1 自定义view的时候调用此方法来初始化.
     *
     * @param context 父容器上下文
     * @param attrs   自定义view属性
     */
    public AnimationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "constructor called");
        init();
    }

    /**
     * 初始化方法，用于初始化变量.
     */
    private void init() {
        // 获取 SurfaceHolder
        surfaceHolder = getHolder();
        // 注册回调
        surfaceHolder.addCallback(this);
        // Placing the surface above the window with a transparent format lets the areas cleared
        // each frame show what lies beneath.
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // 初始化子线程
        thread = new Thread(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "animation surface created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void run() {
        // 初始化画笔
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);

        // 刷新标识变量控制刷新线程
        while (isDrawing) {
            changeVal();
            Canvas canvas = null;
            // 锁定画布
            canvas = surfaceHolder.lockCanvas();

            // lockCanvas returns null when the surface is not available, for example not yet
            // created or already destroyed. The loop then stops even though isDrawing is still
            // true.
            if (canvas == null) {
                break;
            }
            // Clearing with CLEAR mode erases the previous frame's dot to full transparency;
            // without it the dot would leave a trail.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawCircle(valX, valY, 20, paint);
            // 释放画布并提交
            surfaceHolder.unlockCanvasAndPost(canvas);
            try {
                // 休眠1 ms
                Thread.sleep(1);
            } catch (Exception e) {
                // 捕获线程异常
            }
        }
    }

    /**
     * 开始动画的方法
     */
    public void startAnimate() {
        isDrawing = true;
        // If the thread is still running, only the flag is set, and the loop keeps going because
        // it re-checks isDrawing on each pass.
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        } else if (thread.getState() == Thread.State.TERMINATED) {
            thread = new Thread(this);
            thread.start();
        }

    }
    public void stopAnimate() {
        isDrawing = false;
    }
    /**
     * Moves first, then checks bounds, so the dot reaches or passes an edge by one step before
     * turning. Horizontal edges take priority: when both x and y are out of range, only the
     * horizontal part of the direction flips this frame. For example, with width 100 and the dot
     * moving right-down at x=90, the next step gives x=100, which switches the direction to
     * left-down, and x drops back to 90 on the following frame.
     */
    private void changeVal() {
        if (currentDirection == RIGHT_DOWN) {
            valX = valX + 10;
            valY = valY + 10;
        } else if (currentDirection == RIGHT_TOP) {
            valX = valX + 10;
            valY = valY - 10;
        } else if (currentDirection == LEFT_DOWN) {
            valX = valX - 10;
            valY = valY + 10;
        } else if (currentDirection == LEFT_TOP)
        { valX = valX - 10;
            valY = valY - 10;}

        if (valX <=0 || valX >= getWidth()) {
            if (currentDirection == RIGHT_DOWN) {
                currentDirection = LEFT_DOWN;
            } else if (currentDirection == RIGHT_TOP) {
                currentDirection = LEFT_TOP;
            } else if (currentDirection == LEFT_DOWN) {
                currentDirection = RIGHT_DOWN;
            } else {
                currentDirection = RIGHT_TOP;
            }
        } else if (valY <= 0 || valY >= getHeight() ) {
            if (currentDirection == RIGHT_DOWN) {
                currentDirection = RIGHT_TOP;
            } else if (currentDirection == RIGHT_TOP) {
                currentDirection = RIGHT_DOWN;
            } else if (currentDirection == LEFT_DOWN) {
                currentDirection = LEFT_TOP;
            } else {
                currentDirection = LEFT_DOWN;
            }
        }
    }





}
