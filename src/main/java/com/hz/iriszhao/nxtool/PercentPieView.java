/*
 * Draws a percentage ring with the number in its middle. First it draws an orchid wedge that
 * starts at the top (270°) and runs clockwise over percent of the circle, then a gray wedge for
 * the rest. Next it paints a gray disk inset 10 px over the centre, which leaves only a coloured
 * rim. Last it draws the percentage as orchid text at the centre.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class PercentPieView extends View {
    private static final String TAG = PercentPieView.class.getSimpleName();
    private Paint paint;
    private RectF rectF;
    private float marginLeft = 0;
    private float marginRight = 0;
    private float marginTop = 0;
    private float marginBottom = 0;

    private int percent = 50;

    private int timesValue = 0;

    public PercentPieView(Context context) {
        super(context);
        init();
    }

    public PercentPieView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        rectF = new RectF();
    }

    /**
     * Only stores the value; call invalidate to show it. The value is not clamped.
     */
    public void setPercent(int percent){
        this.percent = percent;
    }

    public int getPercent(){
        return percent;
    }

    public void setTimesValue(int timesValue){
        this.timesValue = timesValue;
    }

    public int getTimesValue(){
        return timesValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);//去除锯齿
        marginLeft = getLeft();
        marginTop = getTop();
        marginRight = getWidth();
        marginBottom = getHeight();

        //刷新
        paint.setStyle(Paint.Style.FILL);
        rectF.set(0,0, marginRight, marginBottom);


        // Example: percent 25 gives 25 × 360 / 100 = 90°, so orchid covers 270°–360° and gray
        // sweeps the remaining 270° from 360°.
        float sweepAngle = percent * 360.0F / 100.0F;
        paint.setColor(getResources().getColor(R.color.orchid));
        canvas.drawArc(rectF, 270, sweepAngle, true, paint);

        paint.setColor(getResources().getColor(R.color.default_gray));
        canvas.drawArc(rectF, sweepAngle + 270, 360 - sweepAngle, true, paint);

        int margin = 10;
        rectF.set(0 + margin, 0 + margin, marginRight - margin, marginBottom - margin);

        paint.setColor(getResources().getColor(R.color.default_gray));
        canvas.drawArc(rectF, 0, 360, true, paint);

        paint.setColor(getResources().getColor(R.color.orchid));
        paint.setTextSize(25);
        paint.setTextAlign(Paint.Align.CENTER);
        // The +7 px drops the 25 px text baseline so the digits sit near the vertical centre.
        canvas.drawText(percent + "%", marginRight / 2, marginBottom / 2 + 7, paint);
    }
}
