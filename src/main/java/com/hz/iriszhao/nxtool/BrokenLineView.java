/*
 * Draws a line chart on an image view in one of two layouts and lets the user inspect, pan and
 * zoom it. With no x list, the samples are one per five minutes from 4:00 and are spaced so that
 * 192 of them span the 4:00 to 20:00 labels, with a box of max, min and working-time figures; with
 * an x list, each sample is placed by its x value, which the labels show divided by ten. Callers
 * set the mode, data and axis tops, then call refreshWithAnimate, which steps from the data last
 * shown in that mode to the new data, redrawing each step. Touches either move a read-out marker
 * along the curve or, when draggable, pan and pinch-zoom a Matrix that onDraw applies first. The
 * last data per mode and xFactor are static, so all instances share them.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as its own OnTouchListener in initView, and onTouch always returns true, so
 * every gesture on it is consumed here.
 */
public class BrokenLineView extends AppCompatImageView implements View.OnTouchListener {
    private static final String TAG = BrokenLineView.class.getSimpleName();
    /**
     * Values currently drawn on the y axis; during an animation it holds each intermediate step
     * rather than the final data.
     */
    public List<Integer> dataArrayList;
    /**
     * Values for curveMode; IV_MODE also switches the y labels to decimals and shows read-out
     * values divided by 100.
     */
    public static final int IV_MODE = 0x3;
    public static final int PV_MODE = 0x4;
    /**
     * Gesture states held in mode: LONG_CLICK after one finger goes down, ZOOM after a second
     * finger lands more than 10 px away, NONE after a finger lifts.
     */
    private static final int NONE = 0;
    private static final int ZOOM = 2;
    private static final int LONG_CLICK = 1;
    private static final int GENERAL_LENGTH = 6;
    /**
     * Static, so shared by every instance: the sample count across the width in time mode (192
     * five-minute steps) or the top x value in PV mode; initView and onDraw reset it.
     */
    private static float xFactor = 192;
    private List<Integer> xList;
    /**
     * Target of refreshWithAnimate; setXDataYData assigns it, and animation steps replace only
     * dataArrayList, so this keeps the final data.
     */
    private List<Integer> dataArrayListCopy;
    /**
     * Seven time labels mark six equal columns; samples are drawn from the second label to the
     * second-last.
     */
    private String []time = new String[]{"0", "4:00", "8:00", "12:00", "16:00", "20:00", "24:00"};
    /**
     * Five y labels for the four row bands; resetYAxis overwrites them from the data.
     */
    private String []power = new String[]{"0", "2000", "4000", "6000", "8000"};
    /**
     * PV-mode x labels, filled by setGeneralXArray.
     */
    private String []generalXArr = new String[GENERAL_LENGTH];

    private MonitorActivity monitorActivity;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger distance when the pinch began; the current distance is divided by it to give the zoom
     * factor.
     */
    private float oriDis = 1f;
    private float scale = 1f;
    private int curveMode;
    private Matrix matrix = new Matrix();
    /**
     * Matrix as it was at the start of the current gesture; each move rebuilds matrix from it, so
     * scale and offset do not build up over events.
     */
    private Matrix savedMatrix = new Matrix();
    private int mode = NONE;
    private boolean draggable = true;
    Paint paint;
    private Handler handler = new Handler();
    Paint fillPaint;
    Shader fillShader;

    Timer timer;
    private String title;
    /**
     * Y-axis maximum in data units, mapped by onDraw to the top grid line; it starts at 8000 to
     * match the default labels.
     */
    float top; // vertical line top;
    /**
     * Upper bounds from setIvScanTop, rounded up to a multiple of 100; ivScanXTop is the right
     * edge of the PV x axis.
     */
    float ivScanXTop;
    float ivScanYTop;
    /**
     * Only setIsScrolling changes it; onDraw draws the marker at scrollX while it is true.
     */
    boolean isScrolling;
    float scrollX;
    /**
     * Rebuilt on every draw with each sample's screen position, so scrollEvent can find the point
     * under the finger.
     */
    List<Point> pointList;
    int marginLeft;
    int marginTop;
    int marginRight;
    int marginBottom;
    private String xAxisUnit = "";
    private String yAxisUnit ="";
    private GestureDetector detector;
    private GestureDetector draggableDetector;
    /**
     * When true, onDraw keeps the previous margins for one frame instead of recomputing them from
     * the view size, then clears the flag.
     */
    private boolean zooming = false;
    SliderView sliderView;
    /**
     * Restored by resetSelf on a double tap.
     */
    Matrix originMatrix = new Matrix();
    Matrix lastMatrix = new Matrix();
    /**
     * Uptime at ACTION_DOWN; a move more than 300 ms later pans, an earlier one is left to the
     * view pager.
     */
    private long longClickMeasure = 0L;
    private Handler lockHandler = new Handler();
    /**
     * Static, so the last data drawn in IV mode and in the other modes outlives any one view and
     * is the starting point of the next animation.
     */
    private static List<Integer> oldCurrentData;
    private static List<Integer> oldPowerData;

    /**
     * Reads the shared SliderView at construction; scrollEvent calls it for the marker colour, so
     * it must be set by then.
     */
    public BrokenLineView(Context context) {
        super(context);
        initView(context);
        sliderView = SliderView.sliderView;
    }

    public BrokenLineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
        sliderView = SliderView.sliderView;
    }

    /**
     * Takes the activity from a static field, sets the default 8000 axis tops and routes touches
     * to onTouch.
     */
    private void initView(Context context){
        monitorActivity = MonitorActivity.monitorActivity;
        title = "";
        paint = new Paint();
        fillPaint = new Paint();
        pointList = new ArrayList<>();
        isScrolling = false;
        top = 8000;
        ivScanXTop = 8000;
        ivScanYTop = 8000;
        xFactor = 192;
        curveMode = 0;
        // detector serves the non-draggable read-out, draggableDetector the double-tap reset;
        // onTouch feeds one or the other.
        detector = new GestureDetector(context, new MyGestureListener());
        draggableDetector = new GestureDetector(context, new DraggableGestureListener());
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCurveMode(int mode){
        curveMode = mode;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setDataArrayList(List<Integer> dataArrayList){
        this.dataArrayList = dataArrayList;
    }

    /**
     * x and y lists are paired by index; yList also becomes the animation target, so call this
     * before refreshWithAnimate.
     */
    public void setXDataYData(List<Integer> xList, List<Integer> yList){
        this.xList = xList;
        this.dataArrayList = yList;
        dataArrayListCopy = yList;
    }

    /**
     * Call setCurveMode first: the rounding and label format in resetYAxis depend on curveMode.
     */
    public void setTop(List<Integer> yAxisList){
        top = resetYAxis(yAxisList);
    }

    /**
     * Rounds the largest value (at least 0) up to a multiple of 100, or of 10 in IV mode, and
     * rewrites the five y labels at quarters of it. Example: max 1234 gives 1300 and labels 0,
     * 325, 650, 975, 1300 W. In IV mode each label is i times the top over 320, to two decimals:
     * top 640 gives 0.0, 2.0, 4.0, 6.0, 8.0. An empty list gives 0, which onDraw turns into a zero
     * y scale.
     */
    private int resetYAxis(List<Integer> data){
        int max = 0;
        for (int i : data){
            max = Math.max(max, i);
        }
        int div4Max = makeIt100Modable(max);
        if (curveMode == IV_MODE)
            div4Max = makeIt10Modable(max);
        for (int i = 0; i < 5; i++){
            if (curveMode == IV_MODE){
                power[i] = String.valueOf(Math.round((i * ((((float)div4Max / 4)) * 5 / 400) * 100.0f)) / 100.0f);
            } else {
                if (i == 4){
                    // Only the top label carries the unit; the quarter step uses int division.
                    power[i] = String.valueOf((int)(div4Max / 4) * i) + " W";
                } else {
                    power[i] = String.valueOf((int)(div4Max / 4) * i);
                }
            }
        }
        return div4Max;
    }

    public List<Integer> getDataArrayList(){
        return dataArrayList;
    }

    public void clearData(){
        // Assigns a fresh list rather than clearing the old one, so a list passed in by the caller
        // is left as it was and dataArrayListCopy still holds the last target.
        dataArrayList = new ArrayList<>();
    }

    /**
     * Sets the PV axes: x and y tops rounded up to a multiple of 100, then setTop for the y
     * labels, then x labels from 120 to ivScanXTop / 10, since raw x values are ten times the
     * label values.
     */
    public void setIvScanTop(List<Integer> xList, List<Integer> yList){
        ivScanXTop = resetPVScanAxis(xList);
        ivScanYTop = resetPVScanAxis(yList);
        setTop(yList);
        generalXArr = setGeneralXArray(ivScanXTop / 10);
    }

    /**
     * Six labels spaced evenly from 120 to max in five steps, cast to int. Example: max 500 gives
     * 120, 196, 272, 348, 424, 500.
     */
    private String[] setGeneralXArray(float max){
        String []res = new String[GENERAL_LENGTH];
        for (int i = 0; i < GENERAL_LENGTH; i++){
            res[i] = String.valueOf((int)((max - 120) / (GENERAL_LENGTH - 1) * i + 120));
        }
        return res;
    }
    /**
     * Largest value, at least 0, rounded up to a multiple of 100.
     */
    private int resetPVScanAxis(List<Integer> data){
        int max = 0;
        for (int i : data){
            max = Math.max(i, max);
        }
        int div4Max = makeIt100Modable(max);
        return div4Max;
    }


    /**
     * Rounds n up to the next multiple of 100, leaving exact multiples unchanged: an odd n steps
     * by 1 to become even, then steps of 2 reach the even multiple. Example: 1235 goes to 1236,
     * 1238 and so on to 1300.
     */
    private int makeIt100Modable(int n){
        while (n % 100 != 0){
            if (n % 2 == 0)
                n += 2;
            else
                n += 1;
        }
        return n;
    }

    /**
     * Same stepping to a multiple of 10: 37 goes to 38, then 40.
     */
    private int makeIt10Modable(int n){
        while (n % 10 != 0){
            if (n % 2 == 0)
                n += 2;
            else
                n += 1;
        }
        return n;
    }

    @Override
    protected void onDraw(final Canvas canvas){
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setDither(true);
        if (draggable)
            canvas.concat(matrix);
        Path path = new Path();
        boolean isPV = false;
        // A non-empty x list switches to the PV layout.
        if (xList != null && xList.size() > 0){
            isPV = true;
            xFactor = ivScanXTop;
        } else {
            xFactor = 192;
        }
        // The bottom 50 px are left for the x labels.
        if (!zooming){
            marginLeft = 0;
            marginTop = 0;
            marginBottom = getHeight() - 50;
            marginRight = getWidth() - 0;
        } else {
            zooming = false;
        }
        float scaleY;
        // A zero top would divide by zero, so it flattens the curve onto the baseline instead;
        // otherwise, e.g., bottom 600 and top 1300 give about 0.46 px per unit.
        if (top <= 0){
            scaleY = 0;
        } else {
            scaleY = (marginBottom - marginLeft) / top;
        }
        float tableWidth;
        // PV mode has six labels, so five columns, and this division is in ints, so 1003 px gives
        // 200; time mode has seven labels and six columns in float.
        if (isPV){
            tableWidth = (marginRight - marginLeft) / (GENERAL_LENGTH - 1);
        } else {
            tableWidth = (float)(marginRight - marginLeft) / GENERAL_LENGTH;
            xFactor = 192;
        }
        xFactor = isPV ? ivScanXTop : xFactor;
        // In time mode the 192 samples fill the width left after one tableWidth margin on each
        // side, matching the 4:00 to 20:00 labels. In PV mode x values from 1200 (the first label,
        // 120) to ivScanXTop map across the full width.
        float divWidth = !isPV ?(float)(marginRight - marginLeft - 2 * tableWidth)/ xFactor: (float)(marginRight - marginLeft) / (xFactor - 1200);
        // Four row bands for the five y labels.
        float tableHeight = (float)(marginBottom - marginLeft) / 4;
        paint.setTextSize(40);
        paint.setColor(getResources().getColor(R.color.babyBlue));
        canvas.drawText(title, marginLeft + 65, marginLeft - 40, paint);
        paint.setStrokeWidth(5);
        paint.setColor(getResources().getColor(R.color.pieColor5));
        paint.setColor(getResources().getColor(R.color.babyBlue));
        canvas.drawText(xAxisUnit, marginRight + 50 , marginBottom + 20, paint);
        canvas.drawText(yAxisUnit, marginLeft - 20 , marginTop - 20, paint);
        // draw vertical noted digital number
        float lastX = marginLeft;
        float lastY = marginBottom;

        paint.setTextSize(25);
        if (!isPV) {
            float baseX = 0;
            for (int i = 0; i < time.length; i++) {
                paint.setStrokeWidth(5);
                paint.setColor(getResources().getColor(R.color.barColor));
                // temp is this label's x; baseX advances one column per label.
                float temp = marginLeft + baseX;
                float left = marginBottom + 20;
                // The first label starts at its line, the last is shifted 70 px left to stay
                // inside the view, the rest are roughly centred.
                if (i == 0) {
                    canvas.drawText(time[i], temp , left + 20, paint);
                } else if (i == time.length - 1) {
                    canvas.drawText(time[i], temp - 70 , left + 20, paint);
                } else {
                    canvas.drawText(time[i], temp - 25 , left + 20, paint);
                }
                paint.setStrokeWidth(2);
                paint.setColor(getResources().getColor(R.color.barColor));
                baseX += tableWidth;
                // Only interior labels get a dashed grid line; the outer two lie on the view
                // edges.
                if (i != 0 && i != time.length - 1) {
                    drawRealDashLine(temp, marginBottom, temp, marginLeft, canvas);
                }
            }

            // The stats box is drawn only outside IV and PV modes, in the top-right corner.
            if (curveMode != IV_MODE && curveMode != PV_MODE && dataArrayList != null && dataArrayList.size() != 0) {
                paint.setColor(getResources().getColor(R.color.grayPurple));
                List<String> payload = analysisList(dataArrayList);
                // analysisList returns max, min, their times, then the first and last working
                // times, in that order.
                if (payload.size() == 6){
                    canvas.drawText(monitorActivity.getString(R.string.Max) + payload.get(0) + " W " + payload.get(2), marginRight - 1.5f * tableWidth, marginTop + 20, paint);
                    canvas.drawText(monitorActivity.getString(R.string.Min) + payload.get(1) + " W " + payload.get(3), marginRight - 1.5f * tableWidth, marginTop + 50, paint);
                    canvas.drawText(monitorActivity.getString(R.string.start_working_at) + payload.get(4), marginRight - 1.5f * tableWidth, marginTop + 80, paint);
                    canvas.drawText(monitorActivity.getString(R.string.work_to) + payload.get(5), marginRight - 1.5f * tableWidth, marginTop + 110, paint);
                }

                paint.setColor(getResources().getColor(R.color.lightGray));

            }
        } else {
            float baseX = 0;
            // The first label is left-aligned and the last shifted 50 px left; every label after
            // the first gets a solid vertical line.
            for (int i = 0; i < generalXArr.length; i++){
                paint.setStrokeWidth(5);
                paint.setColor(getResources().getColor(R.color.barColor));
                float temp = marginLeft + baseX;
                float left = marginBottom + 20;
                if (i == 0){
                    canvas.drawText(generalXArr[i], temp, left + 20, paint);
                } else if (i == generalXArr.length - 1){
                    canvas.drawText(generalXArr[i], temp - 50, left + 20, paint);
                } else {
                    canvas.drawText(generalXArr[i], temp - 10, left + 20, paint);
                }
                paint.setStrokeWidth(5);
                paint.setColor(getResources().getColor(R.color.barColor));
                baseX += tableWidth;
                if (i != 0){
                    canvas.drawLine(temp, marginBottom, temp, marginLeft, paint);
                }
            }

        }
        // Rows are laid from the bottom up, one tableHeight each.
        float baseY = 0;

        for (int i = 0; i < power.length; i++) {
            paint.setStrokeWidth(5);
            if (curveMode == IV_MODE || curveMode == PV_MODE)
                paint.setColor(getResources().getColor(R.color.barColor));
            else
                paint.setColor(getResources().getColor(R.color.barColor));
            float left = marginLeft;
            float temp = marginBottom - baseY;
            // The bottom label sits above the baseline, the others just under their line.
            if (i == 0){
                canvas.drawText(power[i], left, temp - 10, paint);
            } else {
                canvas.drawText(power[i], left, temp + 30, paint);
            }
            paint.setStrokeWidth(2);
            paint.setColor(getResources().getColor(R.color.barColor));
            drawRealDashLine(marginLeft, temp, marginRight, temp, canvas);
            baseY += tableHeight;
        }
        float startX = 0;

        // Time mode starts the first sample at the 4:00 column; PV mode places each sample from
        // its own x value.
        startX = !isPV ? tableWidth : 0;
        paint.setStrokeWidth(5);
        paint.setColor(getResources().getColor(R.color.babyBlue));
        if (dataArrayList != null && dataArrayList.size() != 0){
            pointList.clear();

            if (curveMode == IV_MODE || curveMode == PV_MODE)
                paint.setColor(getResources().getColor(R.color.deepGray));
            else
                paint.setColor(getResources().getColor(R.color.deepGray));

            fillPaint.setShader(fillShader);
            String res = "";
            // Each sample is placed, recorded in pointList, dotted, and joined to the previous one
            // through lastX and lastY.
            for (int i = 0; i < dataArrayList.size(); i++){

                int tempX = 0;

                // When xList is shorter than the data, missing x values default to 0, placing
                // those points left of the first label.
                if (xList != null && i < xList.size()){
                    tempX = xList.get(i);
                }
                int tempY = dataArrayList.get(i);
                res += tempY + " ";
                float x = 0;
                float y = 0;
                if (!isPV){
                    x = marginLeft + startX;
                } else {
                    // Example: width 1000 and ivScanXTop 5000 give divWidth 1000 / 3800, so x
                    // value 3100 lands at 500 px, halfway between the 272 and 348 labels, at label
                    // 310.
                    x = marginLeft + (float)(tempX - 1200) * divWidth;
                }

                // Values rise from the bottom margin by scaleY px per unit.
                y = marginBottom - ((float)tempY * scaleY);
                pointList.add(new Point(x, y, dataArrayList.get(i), i, i));
                canvas.drawCircle(x,y,1.0f,paint);
                if (i == 0){
                    // Outside IV and PV modes the curve is led in along the baseline from the left
                    // edge and rises to the first sample.
                    if (curveMode == IV_MODE || curveMode == PV_MODE){
                        // do nothing, do not draw partial line
                    } else {
                        canvas.drawLine(marginLeft, marginBottom, x - divWidth, marginBottom, paint);
                        canvas.drawLine(x - divWidth, marginBottom, x, y, paint);

                    }
                    path.moveTo(x, marginBottom);
                    path.lineTo(x, y);
                } else {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                    path.lineTo(x, y);
                    if (i == dataArrayList.size() - 1){
                        path.lineTo(x, marginBottom);
                        path.lineTo(tableWidth, marginBottom);
                        // A full 192-sample day is closed by dropping to the baseline at the 20:00
                        // line and running on to the right edge.
                        if (curveMode != IV_MODE && curveMode != PV_MODE && dataArrayList.size() == 192){
                            canvas.drawLine(x, y, marginRight - tableWidth, marginBottom, paint);
                            canvas.drawLine(marginRight - tableWidth, marginBottom, marginRight, marginBottom, paint);
                        }
                    }
                }
                lastX = x;
                lastY = y;
                // Example: width 1200 gives columns of 200 and divWidth 800 / 192 ≈ 4.17, so
                // sample 191 sits at about 996 px, just short of the 20:00 line at 1000.
                startX += divWidth;

            }
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.lightBlue));
            paint.setAlpha(150);
        }else {
            Log.d("test", "data array is null");
        }
    // draw tablet and rthe scroll event
        if (isScrolling){
            // The marker and its dotted line are drawn after the curve, so they lie on top.
            scrollEvent(scrollX, canvas);
            paint.setStrokeWidth(5);
            drawDashLine(scrollX, marginBottom ,scrollX, marginTop,  canvas);
        }
    }

    /**
     * Called from the gesture listener; takes effect on the next draw.
     */
    public void setIsScrolling(boolean isScrolling, float scrollX){
        this.isScrolling = isScrolling;
        this.scrollX = scrollX;
    }

    /**
     * Draws 31 dots evenly spaced from start to end, both ends included.
     */
    private void drawDashLine(float startX, float startY, float endX, float endY, Canvas canvas){
        float number = 30;
        float xstep = (startX - endX) / number;
        float ystep = (startY - endY) / number;
        for (int i = 0; i <= 30; i++){
            float tempX = startX - xstep * i;
            float tempY = startY - ystep * i;
            canvas.drawPoint(tempX, tempY, paint);
        }
    }
// draw dash line
    private void drawRealDashLine(float startX, float startY, float endX, float endY, Canvas canvas){
        // Draws 12 px dashes every 20 px for axis-aligned lines only: a vertical line runs upward
        // and needs startY greater than endY, a horizontal one runs rightward and needs startX
        // less than endX; anything else draws nothing.
        if (startX == endX){
            while (startY > endY){
                canvas.drawLine(startX, startY, endX, startY - 12, paint);
                startY -= 20;
            }
        } else if (startY == endY){
            while (startX < endX){
                canvas.drawLine(startX, startY, startX + 12, startY, paint);
                startX += 20;
            }
        }
    }

    /**
     * Picks the nearest sample at or right of scrollX, falling back to the first sample when none
     * is, then draws a 10 px circle coloured by the value and writes the value and the x or time
     * read-out beside it.
     */
    public void scrollEvent(float scrollX, Canvas canvas){
        paint.setStrokeWidth(5);
        // With no samples only the paint colour is set, so the dotted line onDraw draws next uses
        // red4.
        if (pointList == null || pointList.size() <= 0){
            paint.setColor(getResources().getColor(R.color.red4));
            return;
        }
        // find the closest point to the lineX
        float dist = Float.MAX_VALUE;
        Point point = pointList.get(0);
        for (Point p : pointList){
            if (p.getX() >= scrollX && p.getX() - scrollX < dist){
                dist = p.getX() - scrollX;
                point = p;
            }
        }
        paint.setColor(sliderView.determineColor(point.getValue()));;
        // Sample index counts five-minute steps from 4:00: index 30 gives 390 minutes, 6:30; index
        // 1 gives 4:05 after zero padding.
        int minute = point.getIndex() * 5 + 240;
        String hour = String.valueOf(minute / 60);
        String minuteStr = String.valueOf(minute % 60);
        minuteStr = (Integer.valueOf(minuteStr) >= 10) ? minuteStr : "0" + minuteStr;
        canvas.drawCircle(point.getX(), point.getY(), 10, paint);
        paint.setTextSize(25);
        // IV values are shown divided by 100.
        if (curveMode == IV_MODE)
            canvas.drawText(point.getValue() / 100f + " " + yAxisUnit, point.getX() + 20, point.getY(), paint);
        else
            canvas.drawText((int)point.getValue()+ " " + yAxisUnit, point.getX() + 20, point.getY(), paint);
        if (xList != null && xList.size() > 0){
            // A point past the end of a shorter x list has x 0, as onDraw places it.
            canvas.drawText((float)(point.getIndex() < xList.size() ? xList.get(point.getIndex()) : 0) / 10 + " " + xAxisUnit, point.getX() + 20, point.getY() + 25, paint);
        }else{
            canvas.drawText(hour + ":" + minuteStr, point.getX() + 20, point.getY() + 25, paint);
        }
    }



//respond to the touch event
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Not draggable: only the read-out gestures run. Draggable: one finger pans after a 300 ms
        // hold, two fingers pinch-zoom around their midpoint, a double tap resets, and short
        // swipes are left to the activity's view pager.
        if (!draggable){
            detector.onTouchEvent(event);
            return true;
        }
        Log.d(TAG, "set scrollable to true");
        draggableDetector.onTouchEvent(event);
        AppCompatImageView view = (AppCompatImageView) v;
        view.setScaleType(ScaleType.MATRIX);
        if (originMatrix == null)
            originMatrix.set(view.getMatrix());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Pager scrolling stays enabled until a hold or second finger claims the gesture;
                // the unlocked icon shows only if the finger stays down 300 ms, since UP and
                // CANCEL remove the pending callback.
                monitorActivity.setViewPagerScrollable(true);
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = LONG_CLICK;
                longClickMeasure = SystemClock.uptimeMillis();
                lockHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        monitorActivity.setLockImageView(R.drawable.unlocked_icon);
                        Log.d(TAG, "set open, ran in handler");
                    }
                }, 300);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                monitorActivity.setViewPagerScrollable(false);
                Log.d(TAG, "set scrollable to false in pointer_down");
                // Pinches starting closer than 10 px are ignored, which keeps a tiny divisor out
                // of the scale.
                oriDis = distance(event);
                if (oriDis > 10f) {
                    savedMatrix.set(matrix);
                    midPoint = middlePoint(event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
                longClickMeasure = 0;
                if (lockHandler != null) {
                    lockHandler.removeCallbacksAndMessages(null);
                    Log.d(TAG, "remove handler");
                }
                monitorActivity.setLockImageView(R.drawable.locked_icon);
                Log.d(TAG, "set lock");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "ACTION CANCEL");
                if (lockHandler != null) {
                    lockHandler.removeCallbacksAndMessages(null);
                }
                monitorActivity.setLockImageView(R.drawable.locked_icon);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the zoom, and panning does not resume until the
                // next ACTION_DOWN.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM){
                    monitorActivity.setViewPagerScrollable(false);
                    monitorActivity.setLockImageView(R.drawable.locked_icon);
                    float newDist = distance(event);
                    if (newDist > 10f) {
                        // Always rebuilt from savedMatrix, so scale is relative to the pinch
                        // start: fingers 200 px apart moving to 300 px give 1.5.
                        matrix.set(savedMatrix);
                        scale = newDist / oriDis;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        invalidate();
                    }
                } else if (mode == LONG_CLICK){
                    // Moves within 300 ms of touch-down do not pan.
                    if (SystemClock.uptimeMillis() - longClickMeasure > 300) {
                        monitorActivity.setViewPagerScrollable(false);
                        Log.d(TAG, "long click");
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        invalidate();
                    } else {
                        Log.d(TAG, "just a scroll");
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Needs two pointers; called only once a second finger is down.
     */
    private PointF middlePoint(MotionEvent event){
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }

    private float distance(MotionEvent event){
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    public void resetXFactor(){
        xFactor = 192;
    }

    public void setDraggable(boolean saleable){
        draggable = saleable;
    }

    /**
     * Animates from the last data shown in this mode to dataArrayListCopy in 100 steps of a
     * hundredth of the difference; with no earlier data it just redraws and stores the new data as
     * the start for next time. Example: 1000 to 1500 gives steps of 5, so step 50 shows 1250.
     */
    public void refreshWithAnimate(){
        List<Integer> pa = (curveMode == IV_MODE) ? oldCurrentData : oldPowerData;
        if (pa != null && pa.size() > 0){
            List<Float> diff = new ArrayList<>();
            // Only indexes present in both lists animate.
            for (int i = 0; i < pa.size() && i < dataArrayList.size(); i++){
                diff.add((dataArrayList.get(i) - pa.get(i)) / 100f);
            }
            // The timer task runs off the UI thread, so each step's data and redraw request are
            // passed through this Handler, which sets them on the thread that called this method.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg){
                    setDataArrayList((List<Integer>) msg.obj);
                    invalidate();
                }
            };
            // One timer thread per view: a new animation ends the one before.
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            // Runs at once, then every 1 ms until the task cancels it.
            timer.schedule(new AnimateTimerTask(diff), 0, 1);
        } else {
            invalidate();
            if (curveMode == IV_MODE){
                oldCurrentData = new ArrayList<>(dataArrayListCopy);
            } else if (curveMode == PV_MODE){
                oldPowerData = new ArrayList<>(dataArrayListCopy);
            }
        }
        
    }

    /**
     * counter runs 1 to 100 for the steps; on the 101st run it sends the exact target list,
     * records it as the starting data for the mode and stops the timer.
     */
    class AnimateTimerTask extends TimerTask {
        List<Float> diff;
        int counter = 1;
        public AnimateTimerTask(List<Float> diff){
            this.diff = diff;
        }
        public void run(){
            // Reads the static start data on each run.
            List<Integer> pa = (curveMode == IV_MODE) ? oldCurrentData : oldPowerData;
            if (counter > 100){
                timer.cancel();
                handler.obtainMessage(counter, dataArrayListCopy).sendToTarget();
                if (curveMode == IV_MODE){
                    oldCurrentData = new ArrayList<>(dataArrayListCopy);
                } else {
                    oldPowerData = new ArrayList<>(dataArrayListCopy);
                }
                return;
            } else {
                List<Integer> temp = new ArrayList<>();
                for (int i = 0; i < pa.size() && i < diff.size(); i++){
                    // The cast drops the fraction, so a step can be off by one from the exact
                    // value; the final message sends the target list itself.
                    temp.add((int)(pa.get(i) + diff.get(i) * counter));
                }
                Message msg = new Message();
                msg.what = counter;
                msg.obj = temp;
                handler.sendMessage(msg);
                counter++;
            }
        }


    }

    /**
     * Used when not draggable: a drag moves the read-out marker to the finger's x.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
        // overrides the onScroll
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY){
            setIsScrolling(true, e2.getX());
            postInvalidate();
            return true;
        };

    }

    /**
     * Used when draggable: a double tap restores the matrix held in originMatrix.
     */
    private class DraggableGestureListener extends GestureDetector.SimpleOnGestureListener{
        public boolean onDoubleTap(MotionEvent e){
            resetSelf();
            return super.onDoubleTap(e);
        }

    }

    /**
     * Units are drawn beside the axes and after values in the read-out.
     */
    public void setAxisUnit(String xAxisUnit, String yAxisUnit){
        this.xAxisUnit = xAxisUnit;
        this.yAxisUnit = yAxisUnit;
    }



    private void resetSelf(){
        Log.d(TAG, "reset self");
        matrix.set(originMatrix);
        invalidate();
    }

    /**
     * Returns exactly six strings: max value, min positive value, time of max, time of min, first
     * and last times with a positive value, each N/A when not found. Zero and negative samples
     * count as idle. Example: 0, 0, 300, 500, 200, 0 gives 500, 200, 4:15, 4:20, 4:10, 4:20.
     */
    private List<String> analysisList(List<Integer> data){
        List<String> ret = new ArrayList<>();
        int max = Integer.MIN_VALUE;
        int maxIndex = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        int minIndex = Integer.MIN_VALUE;
        int firstIndex = Integer.MIN_VALUE;
        int endIndex = Integer.MAX_VALUE;
        for (int i = 0; i < data.size(); i++){
            if (data.get(i) > max){
                max = data.get(i);
                maxIndex = i;
            }
            if (data.get(i) > 0){
                if (data.get(i) < min){
                    min = data.get(i);
                    minIndex = i;
                }
                if (firstIndex == Integer.MIN_VALUE){
                    firstIndex = i;
                    endIndex = i;
                } else {
                    endIndex = i;
                }
            }
        }
        if (max <= 0){
            ret.add("N/A");
        } else {
            ret.add(String.valueOf(max));
        }
        if (min == Integer.MAX_VALUE){
            ret.add("N/A");
        } else {
            ret.add(String.valueOf(min));
        }
        // A maximum at index 0 also yields N/A here.
        if (maxIndex <= 0){
            ret.add("N/A");
        } else {
            ret.add(getTimeString(maxIndex));
        }
        if (minIndex == Integer.MIN_VALUE){
            ret.add("N/A");
        } else {
            ret.add(getTimeString(minIndex));
        }
        if (firstIndex == Integer.MIN_VALUE){
            ret.add("N/A");
        } else {
            ret.add(getTimeString(firstIndex));
        }
        if (endIndex == Integer.MAX_VALUE){
            ret.add("N/A");
        } else{
            ret.add(getTimeString(endIndex));
        }
        String test = "";
        for (String s : ret){
            test += s + " ";
        }
        return ret;
    }

    /**
     * Index 0 is 4:00 and each step adds five minutes; index 24 gives 360 minutes, 6:00, with
     * minutes padded to two digits.
     */
    private String getTimeString(int index){
        int minute = index * 5 + 240;
        String hour = String.valueOf(minute / 60);
        String minuteStr = String.valueOf(minute % 60);
        minuteStr = (Integer.valueOf(minuteStr) >= 10) ? minuteStr : "0" + minuteStr;
        return hour + ":" + minuteStr;
    }

}
