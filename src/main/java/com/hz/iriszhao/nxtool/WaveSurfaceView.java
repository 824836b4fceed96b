/*
 * Draws an animated battery gauge on a transparent SurfaceView. A sine wave scrolls sideways
 * inside a circle at a level set by the percent, with the percent, a state line and a sub-state
 * line printed in the middle. startAnimate runs run on a background thread, which loops while the
 * volatile isDrawing flag is true. stopAnimate clears the flag so the loop ends after its current
 * frame. setPercent and setState only change fields that the next frame reads.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
    private static final String TAG = WaveSurfaceView.class.getSimpleName();
    /**
     * 画线程
     */
    Thread thread;
    /**
     * 画面开关量
     */
    private volatile boolean isDrawing;
    /**
     * 画面容器
     */
    private SurfaceHolder surfaceHolder;
    /**
     * 拉伸因子的绝对值（以最低点振幅为基准，值越大形成的正弦函数拉伸幅度越大）
     */
    private static final int STRETCH_FACTOR_A = 10;

    /**
     * 偏移量，控制左右平移
     */
    int offSet = 0;
    /**
     * 偏移量，控制上下平移
     */
    private int offSet_Y = 200;
    /**
     * 波浪效果当前电量
     */
    private int percent = 0;

    public static final String        STATE_DISCHARGING = "Discharging";
    public static final String        STATE_CHARGING = "Charging";
    public static final String        STATE_STANDBY = "Stand By";
    public static final String        STATE_OFF = "Off";
    private String currentState = WaveSurfaceView.STATE_CHARGING;
    private String subState="";
    private Context context;


    public WaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }


    /**
     * 初始化界面
     */
    private void init() {
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        // Placing the surface above the window with a transparent format lets the areas cleared
        // each frame show what lies beneath the view.
        setZOrderOnTop(true);
        this.surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // The thread is created here but not started; startAnimate starts it.
        this.thread = new Thread(this);

        //use software rendering
        this.setLayerType(SurfaceView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "animation surface created");
    }

    @Override
    public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed (SurfaceHolder holder) {
    }


    @Override
    public void run() {
        Log.d("wave", "run in wave");
        Path path = new Path();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.battery_green));
        paint.setStrokeWidth(1);

        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(15);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStyle(Paint.Style.STROKE);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(5);
        textPaint.setTextAlign(Paint.Align.CENTER);


        /**
         * 将周期定做2PI
         */
        float step = (float) (2 * Math.PI / getWidth());

        /**
         * 存储所有y点坐标值
         */
        float[] wavePoints = new float[getWidth()];

        /**
         * 将坐标点的值提前算好，存进数组，后面就不用算了，提高效率
         */
        for (int i = 0; i < getWidth(); i++) {
            // Precomputes one full period across the width, from -10 to 10; the level is added
            // each frame.
            float y = (float) (STRETCH_FACTOR_A * Math.sin(step * i));
            // Because step makes one full period span the width, the first value continues
            // smoothly from the last, so wrapping the index in the draw loop keeps the wave
            // seamless.
            wavePoints[i] = y;
        }

        /**
         * 不断改变偏移量画出所有图像
         */
        while (isDrawing) {
            // changeVal moves the horizontal offset 15 pixels per frame, which scrolls the wave.
            changeVal();
            // The wave height follows setPercent on every frame, as the printed text does.
            offSet_Y = getHeight()*percent/100;
            /**
             * 每次画之前都锁定画布
             */
            Canvas canvas = surfaceHolder.lockCanvas();
            // lockCanvas returns null when the surface is unavailable. The thread then ends
            // without clearing isDrawing, and a later startAnimate sees TERMINATED and starts a
            // new thread.
            if (canvas == null) {
                return;
            }
            // Clearing to transparent each frame ensures no part of the previous frame remains
            // under the new wave.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            path.addCircle(getWidth()/2, getHeight()/2, getHeight()/2, Path.Direction.CCW);
            // Clipping to the circle confines the wave lines to the gauge's round face.
            canvas.clipPath(path);

            for (int i = 0; i < getWidth(); i++) {
                // offSet stays between 0 and the width, so x is below twice the width and one
                // subtraction brings it back into range. With width 300, offSet 285 and i 20, x is
                // 305 and then 5.
                int x = i + offSet;
                if (x >= getWidth()) {
                    x -= getWidth();
                }
                // Each column is a vertical line from the wave surface down to the bottom, filling
                // the area below it. With height 400 and percent 50, offSet_Y is 200 and the
                // surface lies between y 190 and 210.
                canvas.drawLine(i, getHeight() - offSet_Y - wavePoints[x], i, getHeight(), paint);
            }

            canvas.drawCircle(getWidth()/2, getHeight()/2, getHeight()/2, circlePaint);
            textPaint.setTextSize(90);
            canvas.drawText(percent +"%", getWidth()/2, getHeight()/2, textPaint);
            textPaint.setTextSize(40);
            canvas.drawText(currentState, getWidth()/2, getHeight()/2+70, textPaint);
            canvas.drawText(subState, getWidth()/2, getHeight()/2+110, textPaint);

            /**
             * 解锁画布，显示效果并提交
             */
            surfaceHolder.unlockCanvasAndPost(canvas);
            try {
                // Pauses briefly between frames; an interruption is ignored and the loop goes on
                // while isDrawing is true.
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
    }

    public void startAnimate() {
        isDrawing=true;
        // A thread can be started only once, so a finished one is replaced. If the thread is still
        // running, only the flag is set and the same loop continues.
        if(thread.getState()==Thread.State.NEW){
            thread.start();
        }else if(thread.getState()==Thread.State.TERMINATED){
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopAnimate() {
        isDrawing=false;
    }
    private void changeVal() {
        offSet += 15;
        // The reset happens only once offSet exceeds the width, so with width 300 it goes 285,
        // 300, then 0. Keeping it at or below the width lets run bring its index back into range
        // with one subtraction.
        if (offSet > getWidth()) {
            offSet = 0;
        }
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setState(String state, String subState) {
        currentState = state;
        this.subState = subState;
    }
}
