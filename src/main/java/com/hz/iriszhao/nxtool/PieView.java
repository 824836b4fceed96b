/*
 * Draws a ring chart. setData orders the supplied counts by ascending value. Each onDraw turns
 * those counts into proportional angles and paints coloured wedges inside a box inset by PADDING.
 * It then covers the wedges' centre with a white disc to leave a ring, and writes each key with
 * its count at the slice's mid-angle on the ring's outer edge. getAngleList and getKeyList walk
 * the same map, so index i refers to one entry in both lists. Two error totals from setErrorNum
 * are printed in the top-left corner last.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PieView extends View {
    private static final String TAG = "PieView";
    private Paint paint;
    private RectF rectF;
    private TreeMap<String, Integer> dataMap;
    /**
     * All four are rewritten in each onDraw; marginRight and marginBottom then hold the view's
     * width and height, not margins.
     */
    private float marginLeft = 0;
    private float marginRight = 0;
    private float marginTop = 0;
    private float marginBottom = 0;
    /**
     * Pixel inset from every view edge to the pie's bounding box, so the outer radius is width / 2
     * - 120.
     */
    private static final int PADDING = 120;
    private List<Integer> colors;
    private static final int CIRCLE_WIDTH = 160; //width of the white circle
    private int powerErrorNum = 0;
    private int safetyErrorNum = 0;

    public PieView(Context context) {
        super(context);
        init();
    }

    public PieView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        rectF = new RectF();
        dataMap = new TreeMap<>();
        colors = new ArrayList<>();
        addColors();
    }

    /**
     * Copies the entries into a TreeMap ordered by ValueComparator, so iteration runs from the
     * smallest count to the largest; the caller's map stays as the comparator's lookup source.
     */
    public void setData(Map<String, Integer> dataMap) {
        ValueComparator valueComparator = new ValueComparator(dataMap);
        this.dataMap = new TreeMap<>(valueComparator);
        this.dataMap.putAll(dataMap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);

        // The error text is drawn in this view's own coordinates, from its padding.
        marginLeft = this.getPaddingLeft();
        marginTop = this.getPaddingTop();
        marginRight = this.getWidth();
        marginBottom = this.getHeight();

        //get the center of arches
        paint.setStyle(Style.FILL);
        // Equals the pie's outer radius: the arc box is width - 2 * PADDING wide, so half of it is
        // width / 2 - PADDING.
        float centerForArches = marginRight / 2 - PADDING;

        rectF.set(
                PADDING,
                PADDING,
                marginRight - PADDING,
                marginBottom - PADDING);

        List<Float> angles = getAngleList();
        List<String[]> keys = getKeyList();

        float startAngle = 0;
        // draw arches
        for (int i = 0; i < angles.size(); i++) {
            // A last slice that would reuse colour 0 would touch the first slice in the same
            // colour, so it takes colour 4; e.g. 9 slices give i = 8 and 8 % 8 == 0. A single
            // slice also lands here.
            if(i == angles.size()-1 && i % colors.size() == 0) {
                paint.setColor(colors.get(4));
            } else {
                paint.setColor(colors.get(i % colors.size()));
            }

            canvas.drawArc(rectF,
                    startAngle,
                    angles.get(i),
                    true,
                    paint);

            // Wedges run end to end from 0 degrees (three o'clock), and their angles sum to 360,
            // so the last wedge closes the circle.
            startAngle += angles.get(i);
        }

        //draw empty circle
        rectF.set(
                (PADDING + CIRCLE_WIDTH),
                (PADDING + CIRCLE_WIDTH),
                (marginRight - PADDING - CIRCLE_WIDTH),
                (marginBottom - PADDING - CIRCLE_WIDTH));

        // The box shrinks by CIRCLE_WIDTH on each side, so this white disc hides each wedge's
        // inner part and leaves a ring 160 px thick.
        paint.setColor(Color.WHITE);
        canvas.drawArc(rectF, 0, 360, true, paint);

        paint.setColor(Color.BLACK);
        // draw texts for arches
        paint.setTextAlign(Align.CENTER);
        float currentStartAngle = 0;
        for (int i = 0; i < angles.size(); i++) {
            // Despite its name this is the slice's middle angle: start plus half the sweep, e.g. a
            // start of 90 with a sweep of 60 gives 120.
            float currentEndAngle = currentStartAngle + angles.get(i) / 2;

            // find the center of the arc
            float x = (float) (marginRight / 2
                    + centerForArches
                    * Math.cos(currentEndAngle / 180 * Math.PI));

            // Converts degrees to radians and polar to screen coordinates around the view centre;
            // y grows downward, so angles run clockwise as in drawArc. E.g. 120 degrees at radius
            // 300 gives 150 px left of centre and about 260 px below it.
            float y = (float) (marginBottom / 2
                    + centerForArches
                    * Math.sin(currentEndAngle / 180 * Math.PI));
            paint.setColor(Color.BLACK);
            // Keys that isPowerError accepts stay black; every other key is drawn orange.
            if(!MessageManager.isPowerError(keys.get(i)[0])) {
                paint.setColor(getResources().getColor(R.color.orange));
            }
            canvas.drawText(keys.get(i)[0]+" ("+keys.get(i)[1]+")", x, y, paint);
            currentStartAngle += angles.get(i);
        }
        drawErrorText(canvas);
    }

    // get the ratios of each part
    private List<Float> getAngleList() {
        List<Float> angles = new ArrayList<>();

        // With no data, or a sum of 0, the list stays empty and onDraw draws no wedges or labels.
        if (dataMap != null && dataMap.size() > 0) {
            float sum = 0;
            for (Map.Entry<String, Integer> entry: dataMap.entrySet()) {
                sum += entry.getValue();
            }
            // Each slice is value * 360 / sum, e.g. values 1 and 3 give 90 and 270 degrees; a
            // sum of 0 gives no slices.
            if (sum != 0) {
                for (Map.Entry<String, Integer> entry: dataMap.entrySet()) {
                    float value = entry.getValue() * 360f
                            / sum;
                    angles.add(value);
                }
            }
        }
        return angles;
    }

    //get the list of keys
    private List<String[]> getKeyList() {
        List<String[]> keys = new ArrayList<>();
        // Each element is {key, count as text}, in the same ascending-value order as getAngleList.
        if (dataMap != null && dataMap.size() > 0) {
            for (Map.Entry<String, Integer> entry: dataMap.entrySet()) {
                String[] key = {entry.getKey(), String.valueOf(entry.getValue())};
                keys.add(key);
            }
        }
        return keys;
    }

    //set the colors for the pie
    private void addColors(){
        // Clearing first keeps exactly eight colours; onDraw cycles through them with i %
        // colors.size() and also reads index 4 directly.
        colors.clear();
        colors.add(getResources().getColor(R.color.pieColor1));
        colors.add(getResources().getColor(R.color.pieColor2));
        colors.add(getResources().getColor(R.color.pieColor3));
        colors.add(getResources().getColor(R.color.pieColor4));
        colors.add(getResources().getColor(R.color.pieColor5));
        colors.add(getResources().getColor(R.color.pieColor6));
        colors.add(getResources().getColor(R.color.pieColor7));
        colors.add(getResources().getColor(R.color.pieColor8));
    }

    //not showing
    private void drawExtendLine(Canvas canvas, Paint textPaint, String key, float cx, float cy, float tx, float ty) {
        // Extends the line from centre (cx, cy) through (tx, ty) by a further 5% of that distance
        // and writes the key left-aligned at the end; e.g. cx = 100 and tx = 200 give an end x of
        // 205.
        textPaint.setTextAlign(Align.LEFT);
        double ratio = 0.05;
        float extendTx = (float) (tx + (tx - cx) * ratio);
        float extendTy = (float) (ty + (ty - cy) * ratio);
        canvas.drawLine(tx, ty, extendTx, extendTy, textPaint);
        canvas.drawText(key, extendTx, extendTy, textPaint);
    }


    private void drawErrorText(Canvas canvas) {
        // Both lines start 10 px inside the left padding and sit 30 px apart; the first line uses
        // whatever colour the last label left in the paint.
        paint.setTextAlign(Align.LEFT);
        canvas.drawText("Power Error :" + powerErrorNum, marginLeft + 10, marginTop + 20, paint);
        paint.setColor(getResources().getColor(R.color.orange));
        canvas.drawText("Safety Error:" + safetyErrorNum, marginLeft + 10, marginTop + 50, paint);
    }

    public void setErrorNum(int powerErrorNum, int safetyErrorNum) {
        this.powerErrorNum = powerErrorNum;
        this.safetyErrorNum = safetyErrorNum;
    }

    /**
     * Orders keys by their values in base, the map passed to setData, rather than by the key
     * strings.
     */
    class ValueComparator implements Comparator<String> {
        Map<String, Integer> base;

        public ValueComparator(Map<String, Integer> base) {
            this.base = base;
        }

        // ascending order of values; never returns 0 so equal values keep separate keys
        @Override
        public int compare(String a, String b) {
            // Ties return 1, so a key with an equal value is placed after the one already stored
            // instead of replacing it.
            if (base.get(a) >= base.get(b)) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
