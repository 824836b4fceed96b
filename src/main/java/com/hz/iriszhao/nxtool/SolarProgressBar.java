/*
 * Animated progress view: a battery-like outline holds nine white cells plus a small tenth cell in
 * its tip, a rayed sun sits beside the tip, and three jittering polygons travel leftward from the
 * sun. startAnimate drives val linearly from 0 to 11 every 10 seconds and repeats, invalidating on
 * each update. Each onDraw rebuilds the layout, paints cells below val green, flashes the current
 * cell, then draws the sun with the progress count and one frame of each beam. Cell rectangles and
 * the sun centre are filled during drawing, so beam resets and cell lookups depend on the draw
 * steps running in that order.
 */
package com.hz.iriszhao.nxtool;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class SolarProgressBar extends View {

    private static final String TAG = "SolarProgressBar";
    private Paint paint;
    private Path path;
    /**
     * Ten cells: indices 0–8 are rebuilt by every drawBackGround and index 9 is the tip cell; all
     * are null until the first draw.
     */
    private RectF[] blockLocation;
    /**
     * Sun centre, written by drawSun and read by the three reset methods.
     */
    private float sunRX, sunRY;
    /**
     * Displayed as progress/2048, or as "Done" when it equals 2048.
     */
    private int progress;
    private ValueAnimator animator;
    /**
     * Current animator value in [0, 11]; its integer part selects the flashing cell.
     */
    private float val = 0;
    private int marginLeft, marginRight, marginBottom, marginTop;
    /**
     * One tenth of the drawable height and width, in whole pixels.
     */
    private int heightUnit, widthUnit;
    /**
     * Each array holds the five corners of one beam; init places them at (1,1), left of the cells,
     * so the first frame's check in getNextFrame moves them to the sun.
     */
    private PointF[] originPoints;
    private PointF[] originPoints2;
    private PointF[] originPoints3;

    public SolarProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Right and bottom use the full width and height, so only left and top padding are honoured; a
     * 500 px wide view with no padding gives widthUnit 50.
     */
    private void initMargin() {
        marginRight = this.getWidth();
        marginBottom = this.getHeight();
        marginLeft = this.getPaddingLeft();
        marginTop = this.getPaddingTop();
        heightUnit = (marginBottom - marginTop) / 10;
        widthUnit = (marginRight - marginLeft) / 10;
    }

    private void init() {
        paint = new Paint();
        path = new Path();
        blockLocation = new RectF[10];
        progress = 0;

        originPoints = new PointF[5];
        originPoints[0] = new PointF(1, 1);
        originPoints[1] = new PointF(1, 1);
        originPoints[2] = new PointF(1, 1);
        originPoints[3] = new PointF(1, 1);
        originPoints[4] = new PointF(1, 1);

        originPoints2 = new PointF[5];
        originPoints2[0] = new PointF(1, 1);
        originPoints2[1] = new PointF(1, 1);
        originPoints2[2] = new PointF(1, 1);
        originPoints2[3] = new PointF(1, 1);
        originPoints2[4] = new PointF(1, 1);

        originPoints3 = new PointF[5];
        originPoints3[0] = new PointF(1, 1);
        originPoints3[1] = new PointF(1, 1);
        originPoints3[2] = new PointF(1, 1);
        originPoints3[3] = new PointF(1, 1);
        originPoints3[4] = new PointF(1, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout is rebuilt every frame, and order matters: drawBackGround fills blockLocation
        // before drawAnimation and drawSun read it, and drawSun sets the sun centre before the
        // beams can reset to it.
        initMargin();
        drawBackGround(canvas);
        drawAnimation(canvas);
        drawSun(canvas);
        drawLightBeam(canvas);

    }

    private void drawSun(Canvas canvas) {
        if (blockLocation != null && blockLocation.length > 0) {
            paint.setColor(Color.YELLOW);
            paint.setStrokeWidth(30);

            // The sun's centre sits two width units right of the tip cell's right edge, level with
            // its top.
            RectF tmpRect = blockLocation[blockLocation.length - 1];
            sunRX = tmpRect.right + 2 * widthUnit;
            sunRY = blockLocation[blockLocation.length - 1].top;
            canvas.drawCircle(sunRX, sunRY, widthUnit, paint);

            canvas.save();
            // Draws twelve 20 px rays just outside the circle by rotating the canvas 30° about the
            // centre each time; save and restore undo the rotation.
            for (int i = 0; i < 12; i++) {
                canvas.drawLine(sunRX, sunRY - widthUnit, sunRX, sunRY - widthUnit - 20, paint);
                canvas.rotate(30, sunRX, sunRY);
            }
            canvas.restore();

            paint.setTextSize(25);
            // Only exactly 2048 shows "Done"; any other value, including one above 2048, is shown
            // as a fraction.
            if (progress == 2048) {
                canvas.drawText("Done", (sunRX - widthUnit / 2), (sunRY + widthUnit + 50), paint);
            } else {
                canvas.drawText("" + progress + "/" + 2048, (sunRX - widthUnit / 2), (sunRY + widthUnit + 50), paint);
            }

        }

    }

    /**
     * Moves each point left by a fixed step per beam (10, 8 or 12 px), adds -1, 0 or +1 jitter to
     * x and y, and draws the closed polygon with the shared path and paint. When the middle point
     * passes the right edge of cell (int) val, the beam restarts at the sun, so beams travel a
     * shorter distance as val grows.
     */
    private void getNextFrame(PointF[] oriPoints, Path mPath, Canvas canvas, int lightBeamNum) {
        mPath.reset();

        int els = 0;
        for (PointF p : oriPoints) {
            if (lightBeamNum == 1) p.x -= 10;
            else if (lightBeamNum == 2) p.x -= 8;
            else p.x -= 12;
            // A result of 2 leaves the coordinate unchanged.
            els = new Random().nextInt(3);
            if (els == 0) p.x += 1;
            else if (els == 1) p.x -= 1;
            els = new Random().nextInt(3);
            if (els == 0) p.y += 1;
            else if (els == 1) p.y -= 1;

            // An identity comparison picks out the first point, which starts the polygon.
            if (p == oriPoints[0]) {
                mPath.moveTo(p.x, p.y);
            } else {
                mPath.lineTo(p.x, p.y);
            }
        }

        mPath.lineTo(oriPoints[0].x, oriPoints[0].y);
        canvas.drawPath(mPath, paint);

        //reset
        int startAnimaValPosi = (int) val;
        // val can reach 10 or 11, so the index is capped at 9, the tip cell.
        if ((oriPoints[2].x) <= (blockLocation[Math.min(startAnimaValPosi, 9)].right)) {
            if (lightBeamNum == 1) resetOriginPoints();
            else if (lightBeamNum == 2) resetOriginPoints2();
            else resetOriginPoints3();
        }
    }

    private void drawLightBeam(Canvas canvas) {
        // The fill style is left over from drawAnimation, so the beams are drawn filled.
        paint.setColor(Color.YELLOW);
        getNextFrame(originPoints, path, canvas, 1);
        getNextFrame(originPoints2, path, canvas, 2);
        getNextFrame(originPoints3, path, canvas, 3);
    }

    private void drawBackGround(Canvas canvas) {
        // The frame spans from 2 width units in on the left to 4 units in on the right, and
        // vertically from 5 units below the top to 4 above the bottom.
        int sLeft = marginLeft + widthUnit * 2;
        int sRight = marginRight - widthUnit * 4;

        int sTop = marginTop + 5 * heightUnit;
        int sBottom = marginBottom - 4 * heightUnit;

        // The height is split into thirds so the tip occupies the middle third.
        int heightPerBar = (sBottom - sTop) / 3;

        RectF outBound = new RectF(sLeft, sTop, sRight, sBottom);
        // Drawing the white rectangle inset 5 px over the black one leaves a 5 px border.
        RectF scale = new RectF(sLeft + 5, sTop + 5, sRight - 5, sBottom - 5);
        RectF sunInOrder = new RectF(sRight, sTop + heightPerBar, sRight + widthUnit / 2, sBottom - heightPerBar);
        RectF sunInBack = new RectF(sRight, sTop + heightPerBar + 5, sRight + widthUnit / 2 - 5, sBottom - heightPerBar - 5);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(outBound, 10, 10, paint);
        canvas.drawRect(sunInOrder, paint);
        paint.setColor(Color.WHITE);

        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(scale, 10, 10, paint);
        canvas.drawRect(sunInBack, paint);

        // Nine cells with 20 px gaps: the width minus ten gaps, divided by nine. For a 400 px
        // frame that is (400 - 200) / 9 ≈ 22.2 px, and the last cell ends 20 px inside the right
        // edge.
        float order = (sRight - sLeft - 20 * 10) / 9f;
        float baseLeft = sLeft + 20;
        paint.setColor(Color.WHITE);
        for (int i = 0; i < 9; i++) {
            RectF tmpBlock = new RectF(baseLeft, sTop + 20, baseLeft + order, sBottom - 20);
            blockLocation[i] = tmpBlock;
            canvas.drawRect(blockLocation[i], paint);
            baseLeft = baseLeft + order + 20;
        }

        // The tenth cell sits 10 px inside the white interior of the tip.
        RectF tmpOrder = new RectF(sRight + 10, sTop + heightPerBar + 5 + 10, sRight + widthUnit / 2 - 5 - 10, sBottom - heightPerBar - 5 - 10);
        canvas.drawRect(tmpOrder, paint);
        blockLocation[blockLocation.length - 1] = tmpOrder;
    }

    private void drawAnimation(Canvas canvas) {
        if (val <= 0.1) resetAllBlocks(canvas);
        int startAnimaValPosi = (int) val;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL);
        // Cells below the integer part of val turn green: val 3.4 greens cells 0–2, and cell 3
        // flashes.
        for (int i = 0; i <= startAnimaValPosi - 1 && i < blockLocation.length; i++) {
            canvas.drawRect(blockLocation[i], paint);
        }

        // From val 10 onward no cell flashes and all ten stay green until the cycle repeats.
        if (0 <= startAnimaValPosi && startAnimaValPosi < blockLocation.length) {
            // Cycles through six tenths of a val unit: yellow for three tenths, white for three.
            // At about 909 ms per unit (10 s over 11), each phase lasts roughly 273 ms.
            if (((int) (val * 10) % 6) < 3) {
                paint.setColor(Color.YELLOW);
                canvas.drawRect(blockLocation[startAnimaValPosi], paint);
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawRect(blockLocation[startAnimaValPosi], paint);
            }
        }
    }

    /**
     * Cancels any previous animator so that only one updates val; each call restarts from zero,
     * and a repeat count of -1 repeats indefinitely.
     */
    public void startAnimate() {
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofFloat(0, 11);
        animator.setDuration(10000);
        animator.setRepeatCount(-1);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                SolarProgressBar.this.val = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Needs a prior startAnimate, since animator is used without a null check.
     */
    public void pauseAnimate() {
        animator.pause();
    }

    /**
     * Resumes only a paused animator; otherwise, including while it is running, it starts a fresh
     * cycle from zero.
     */
    public void resumeAnimate() {
        if (animator != null && animator.isPaused()) animator.resume();
        else startAnimate();
    }

    /**
     * Moves all three beams back to the sun before ending; like pauseAnimate, this needs an
     * existing animator.
     */
    public void stopAnimate() {
        resetOriginPoints();
        resetOriginPoints2();
        resetOriginPoints3();
        animator.end();
    }

    private void resetAllBlocks(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        for (RectF r : blockLocation) {
            canvas.drawRect(r, paint);
        }
    }

    /**
     * Five points a few pixels around the sun centre, with the middle point at the centre itself;
     * the two other reset methods use different offsets so the beams stay apart.
     */
    private void resetOriginPoints() {
        originPoints = new PointF[5];
        originPoints[0] = new PointF(sunRX - 14, sunRY - 7);
        originPoints[1] = new PointF(sunRX - 7, sunRY - 11);
        originPoints[2] = new PointF(sunRX, sunRY);
        originPoints[3] = new PointF(sunRX - 5, sunRY + 7);
        originPoints[4] = new PointF(sunRX - 12, sunRY + 9);
    }

    private void resetOriginPoints2() {
        originPoints2 = new PointF[5];
        originPoints2[0] = new PointF(sunRX - 14, sunRY - 17);
        originPoints2[1] = new PointF(sunRX - 7, sunRY - 20);
        originPoints2[2] = new PointF(sunRX, sunRY - 10);
        originPoints2[3] = new PointF(sunRX - 5, sunRY - 5);
        originPoints2[4] = new PointF(sunRX - 1, sunRY);
    }

    private void resetOriginPoints3() {
        originPoints3 = new PointF[5];
        originPoints3[0] = new PointF(sunRX - 14, sunRY + 3);
        originPoints3[1] = new PointF(sunRX - 7, sunRY - 2);
        originPoints3[2] = new PointF(sunRX, sunRY + 10);
        originPoints3[3] = new PointF(sunRX - 5, sunRY + 17);
        originPoints3[4] = new PointF(sunRX - 12, sunRY + 21);
    }

    /**
     * Does not invalidate; the new count appears on the next frame, which the running animation
     * requests.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
