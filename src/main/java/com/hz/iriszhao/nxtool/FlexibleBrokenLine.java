/*
 * Draws a line chart of y values against x values inside an image view, with a grid, axis labels,
 * an optional shaded area under the curve, a readout for the point under a scrolling finger and
 * pinch zoom. Callers pass the data lists to setXDataYData and to setIvScanTop, which derive the
 * axis ranges, grid count and label arrays that onDraw reads on every draw. onDraw also rebuilds
 * pointList, which scrollEvent searches for the readout. onTouch feeds a gesture detector when
 * scrollable and drives the zoom matrix when touchable, and consumes events only when one of those
 * flags is set.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FlexibleBrokenLine extends AppCompatImageView implements View.OnTouchListener {

    private Context context;
    private static final String TAG = FlexibleBrokenLine.class.getSimpleName();
    private String title = "";
    public List<Float> yList;
    private List<Float> xList;
    private int curveMode;
    Paint paint;
    float xMax;
    /**
     * Integer.MAX_VALUE marks no minimum yet; onDraw checks for it before placing the zero line.
     */
    float yMin = Integer.MAX_VALUE;
    float yMax;
    float top;
    private GestureDetector detector;
    boolean isScrolling;
    float scrollX;
    float xAxisOffset = 0;
    /**
     * Labels for the seven vertical grid lines; setIvScanTop replaces them with values spread from
     * 0 to xMax, or with times.
     */
    private String[] time = {"0", "1", "2", "3", "4", "5", "6"};

    private final static int GENERAL_LENGTH = 7;
    /**
     * Number of horizontal grid lines and y labels; reCalculateYRange changes it to fit the
     * rounded range.
     */
    private int YList_Length = 6;
    private String[] power = new String[YList_Length];
    private String[] generalXArr = new String[GENERAL_LENGTH];
    private final static int NONE = 0;
    private final static int LONG_CLICK = 1;
    private final static int ZOOM = 2;
    public final static int IV_MODE = 3;
    public final static int PV_MODE = 4;

    /**
     * Applied to the canvas in onDraw; savedMatrix snapshots it when a gesture starts so each zoom
     * step scales from that snapshot rather than compounding.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF midPoint = new PointF();
    private PointF startPoint = new PointF();
    private float oriDis = 1f;
    private int mode = 0;
    private boolean draggable = true;

    /**
     * Screen positions of the plotted points, rebuilt on each draw and searched by scrollEvent.
     */
    List<Point> pointList;
    private Handler handler = new Handler();

    private String xAxisUnit = "";
    private String yAxisUnit = "";

    private boolean fillSize = true;
    private boolean rotate = false;
    private boolean scrollable = false;
    private boolean touchable = false;

    private boolean xAxisTime = false;

    /**
     * Both this and sliderView are read from static fields during construction, so they hold
     * whatever those fields referenced at that moment.
     */
    private MonitorActivity monitorActivity;
    SliderView sliderView;

    public FlexibleBrokenLine(Context context) {
        super(context);
        initView(context);
        sliderView = SliderView.sliderView;
    }

    public FlexibleBrokenLine(Context context, AttributeSet set) {
        super(context, set);
        initView(context);
        sliderView = SliderView.sliderView;
    }

    /**
     * Static, so shared by every instance: initView resets it to 192 and onDraw sets it to xMax
     * when x data exist. onDraw divides the plot width by it to get pixels per x unit.
     */
    private static float xFactor = 192;

    int marginLeft;
    int marginBottom;
    int marginRight;
    int marginTop;

    private void initView(Context context) {
        monitorActivity = MonitorActivity.monitorActivity;
        this.context = context;
        title = "";
        paint = new Paint();
        pointList = new ArrayList<>();
        isScrolling = false;
        // Placeholder ranges until setIvScanTop computes real ones.
        top = 8000;
        xMax = 8000;
        yMax = 8000;
        xFactor = 192;
        curveMode = 0;
        setScaleType(ImageView.ScaleType.MATRIX);
        detector = new GestureDetector(context, new MyGestureListener());
        setOnTouchListener(this);
        for (int i = 0; i < YList_Length; i++) {
            power[i] = String.valueOf(i);
        }
    }

    public void setCurveMode(int mode) {
        this.curveMode = mode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setXDataYData(List<Float> xList, List<Float> yList) {
        this.xList = xList;
        this.yList = yList;
    }

    public void setTop(List<Float> yList) {
        this.top = resetYAxis(yList);
    }

    /**
     * Finds the data maximum and passes it with yMin to reCalculateYRange, which sets this.top and
     * yMin, then spaces the labels evenly and truncates them to int; yMin must already hold the
     * data minimum, which setIvScanTop arranges. With yMin 0, top 50 and 6 lines the labels are 0,
     * 10, 20, 30, 40, 50. The rounded top is returned, not the raw maximum.
     */
    private float resetYAxis(List<Float> yList) {
        // An empty list leaves top at Integer.MIN_VALUE; the range is then kept as it was, since
        // rounding and trimming such a range would never end.
        float top = Integer.MIN_VALUE;
        for (float v : yList) {
            top = Math.max(top, v);
        }
        if (!yList.isEmpty()) {
            reCalculateYRange(yMin, top);
        }

        power = new String[YList_Length];
        for (int i = 0; i < YList_Length; i++) {
            power[i] = String.valueOf((int) (i * ((this.top - yMin) / (YList_Length - 1)) + yMin));
        }

        return this.top;
    }

    /**
     * Widens min and max outward to multiples of 10, or of 100 for wider ranges, picks a grid line
     * count, then drops whole steps that lie beyond the data. makeItModable always moves past the
     * bound, so an exact 50 becomes 60. In the min >= 0 branch yMin is kept unrounded: min 3, max
     * 47 gives top 50, yMin 3, 6 lines, step 9.4.
     */
    private void reCalculateYRange(float min, float max) {
        float top;
        float yMin = this.yMin;

        // All data at or below zero: the negated minimum is rounded so yMin moves further down,
        // and max rounds up toward zero, e.g. -25 becomes -20.
        if (max <= 0) {
            if ((max - min) <= 100) {
                yMin = -1 * makeItModable(min * -1, 10);
                top = makeItModable(max, 10);
                YList_Length = 6;
            } else {
                yMin = -1 * makeItModable(min * -1, 100);
                top = makeItModable(max, 100);
                YList_Length = 6;
            }
        } else {
            if (min >= 0) {
                if (max <= 100) {
                    top = makeItModable(max, 10);
                } else {
                    top = makeItModable(max, 100);
                }

                YList_Length = 6;

            } else {
                // Both bounds are rounded by magnitude; min_abs is above zero here, so
                // min_modified is at least 10 and the division and gcd below never get zero. For
                // min -20, max 70: 30 and 80, quotient 2, gcd 10, tempLength 11, so 12 lines at
                // step 10, with top 80 and yMin -30.
                float min_abs = Math.min(max, Math.abs(min));
                float max_abs = Math.max(max, Math.abs(min));
                float min_modified;
                float max_modified;
                if (max_abs <= 100) {
                    min_modified = makeItModable(min_abs, 10);
                    max_modified = makeItModable(max_abs, 10);
                } else {
                    min_modified = makeItModable(min_abs, 100);
                    max_modified = makeItModable(max_abs, 100);
                }
                // integer ratio of the two bounds
                int quotient = (int) max_modified / (int) min_modified;
                int maxCommonDivisor = maxCommonDivisor((int) (max_modified), (int) (min_modified));
                int tempLength = (int) (max_modified + min_modified) / maxCommonDivisor;
                if (tempLength <= 12) {
                    YList_Length = tempLength + 1;
                } else {
                    // With more than 12 steps, either the larger bound is cut to (1 + quotient)
                    // times the smaller with quotient + 3 lines, or both bounds are made equal
                    // with 5 lines.
                    float half = (1 + quotient) * min_modified;
                    if ((max_modified - min_modified) > half) {
                        YList_Length = quotient + 3;
                        max_modified = half;
                    } else {
                        YList_Length = 5;
                        min_modified = max_modified;
                    }
                }
                // The larger rounded magnitude goes to whichever side the data reaches further.
                if (max > Math.abs(min)) {
                    top = max_modified;
                    yMin = -1 * min_modified;
                } else {
                    top = min_modified;
                    yMin = -1 * max_modified;
                }
            }
        }

        //judge
        float yRange = (top - yMin)/(YList_Length -1);
        // The step stays fixed, so labels remain evenly spaced while top and yMin shrink by whole
        // steps toward the data.
        while ((top - yRange) > max) {
            top = top - yRange;
            YList_Length--;
        }
        while (yMin + yRange < min) {
            yMin = yMin + yRange;
            YList_Length--;
        }


        // Locals shadow the fields, so the fields change only here.
        this.top = top;
        this.yMin = yMin;
    }

    /**
     * Largest x value, or Integer.MIN_VALUE for an empty list.
     */
    private float resetXAxis(List<Float> xList) {
        float top = Integer.MIN_VALUE;
        for (float v : xList) {
            top = Math.max(top, v);
        }
        return top;
    }

    public List<Float> getyList() {
        return yList;
    }

    public void clearData() {
        yList = new ArrayList<>();
    }

    /**
     * Order matters: resetPVScanAxis stores the data minimum in yMin before setTop rounds the
     * range from it.
     */
    public void setIvScanTop(List<Float> xList, List<Float> yList) {
        this.xMax = resetXAxis(xList);
        this.yMax = resetPVScanAxis(yList);
        setTop(yList);
        generalXArr = setGeneralXArray(xMax);
        if (xAxisTime) {

            time = parseToTimeArray(generalXArr);
        } else {
            time = generalXArr;
        }

    }

    private String[] setGeneralXArray(float xMax) {
        String[] generalX = new String[GENERAL_LENGTH];
        for (int i = 0; i < GENERAL_LENGTH; i++) {
            // Seven labels from 0 to xMax rounded to two decimals; xMax 10 gives 0.0, 1.67, 3.33,
            // 5.0, 6.67, 8.33, 10.0.
            generalX[i] = String.valueOf((Math.round(xMax / (GENERAL_LENGTH - 1) * 100 * i) / 100f));
        }
        return generalX;
    }

    /**
     * Starts top at 0, so all-negative data returns 0; an empty list leaves yMin at
     * Integer.MAX_VALUE.
     */
    private float resetPVScanAxis(List<Float> yList) {
        float top = 0;
        yMin = 2147483647;
        for (float v : yList) {
            top = Math.max(v, top);
            yMin = Math.min(v, yMin);
        }
        return top;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        // Concatenating the zoom matrix first makes everything below scale with pinch gestures.
        canvas.concat(matrix);


        //FOR FILLING THE CURVE
        Path fillPath = new Path();

        if (xList != null && xList.size() > 0) {
            xFactor = xMax;
        }

        marginLeft = 100;
        marginTop = 100;
        marginBottom = getHeight() - 100;
        marginRight = getWidth() - 100;
        // Pixels per y unit; marginBottom - marginLeft equals the plot height because the top and
        // left margins are both 100. A flat range gives 0 instead of dividing by zero.
        float yUnit = (top == yMin) ? 0 : (float) (marginBottom - marginLeft) / (float) (top - yMin);
        // This spacing and yDistance use integer division, so grid steps are truncated to whole
        // pixels.
        float xUnit = (marginRight - marginLeft) / 6;
        float xDistance = (float) (marginRight - marginLeft) / xFactor;
        float yDistance = (marginBottom - marginLeft) / (YList_Length - 1);

        paint.setTextSize(40);
        paint.setColor(getResources().getColor(R.color.icon_blue));
        canvas.drawText(title, this.marginLeft + 45, this.marginLeft - 30, paint);

        paint.setStrokeWidth(1);
        paint.setColor(getResources().getColor(R.color.red));


        // Pixel height of the zero line above the bottom when the range spans zero: yMin -30, top
        // 80 and a 1000 px plot give about 273 px. With everything at or below zero the baseline
        // sits at the top.
        if (yMin != Integer.MAX_VALUE && yMin < 0 && top > 0) {
            xAxisOffset = ((float) Math.abs(yMin)) * yUnit;
        } else {
            if (top <= 0) {
                xAxisOffset = marginBottom - marginTop;
            } else {
                xAxisOffset = 0;
            }
        }

        // Canvas y of the zero line, used as the floor of the shaded area and drawn as the x axis.
        float flatHeight = marginBottom - xAxisOffset;
        paint.setColor(getResources().getColor(R.color.babyBlue));
        canvas.drawText(xAxisUnit, this.marginRight + 50, marginBottom + 20 - xAxisOffset, paint);
        canvas.drawText(yAxisUnit, this.marginLeft - 20, this.marginTop - 20, paint);

        float lastX = this.marginLeft;

        float lastHeight = marginBottom;

        paint.setStrokeWidth(5);
        paint.setColor(getResources().getColor(R.color.deepGray));
        if (yList != null && yList.size() != 0) {
            float firstX = 0;
            pointList.clear();
            String DBGLOG = "";
            // Points missing an x value are drawn at x 0, the left edge.
            for (int i = 0; i < yList.size(); i++) {
                //X轴的距离比例
                float xScale = xList != null && i < xList.size() ? xList.get(i) : 0;
                //Y轴的长度
                float yHeight = (float) yList.get(i) - yMin;
                DBGLOG += yHeight + " ";
                //画点
                float currentX = this.marginLeft + xScale * xDistance;
                float currentHeight = marginBottom - yHeight * yUnit;

                pointList.add(new Point(currentX, currentHeight, (float) yList.get(i), i, xScale));
                canvas.drawCircle(currentX, currentHeight, 1, paint);

                //画线
                if (i == 0 && fillSize) {

                    // The fill path starts on the zero line under the first point, follows the
                    // curve, and at the last point drops back to the zero line and returns to
                    // firstX, closing the area.
                    firstX = currentX;
                    fillPath.moveTo(currentX, flatHeight);

                    fillPath.lineTo(currentX, currentHeight);
                } else if (i > 0) {
                    canvas.drawLine(lastX, lastHeight, currentX, currentHeight, paint);
                    if (fillSize) {
                        fillPath.lineTo(currentX, currentHeight);
                        if (i == yList.size() - 1) {
                            fillPath.lineTo(currentX, flatHeight);
                            fillPath.lineTo(firstX, flatHeight);
                        }
                    }
                }
                //更新上个记录
                lastX = currentX;
                lastHeight = currentHeight;
            }

            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.lightBlue));
            paint.setAlpha(100);
            canvas.drawPath(fillPath, paint);
        }


        // The readout is drawn after the curve so it lies on top.
        if (isScrolling) {
            scrollEvent(scrollX, canvas);
            paint.setStrokeWidth(5);
            drawDashLine(scrollX, marginBottom, scrollX, marginTop, canvas);
        }

        paint.setTextSize(25);
        // j is an int, so adding the float xUnit truncates each step; labels after the first shift
        // 20 px left, and all labels move up with the zero line.
        for (int i = 0, j = 0; i < time.length; i++, j += xUnit) {
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.barColor));

            if (i == 0) {
                canvas.drawText(time[i], j + marginLeft, marginBottom + 20 + 20 - xAxisOffset, paint);
            } else {
                canvas.drawText(time[i], j + marginLeft - 20, marginBottom + 20 + 20 - xAxisOffset, paint);
            }

            paint.setColor(Color.GRAY);
            canvas.drawLine(j + marginLeft, marginBottom, j + marginLeft, marginLeft, paint);
        }

        // Y labels and horizontal grid lines run upward from the bottom, one per yDistance.
        for (int i = 0, j = 0; i < power.length; i++, j += yDistance) {
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.barColor));

            canvas.drawText(power[i], marginLeft - 60, marginBottom - j + 10, paint);

            paint.setColor(Color.GRAY);
            canvas.drawLine(marginLeft, marginBottom - j, marginRight, marginBottom - j, paint);
        }


        paint.setStrokeWidth(1);
        paint.setColor(getResources().getColor(R.color.barColor));
        // Zero line and y axis are drawn last so they cover the grid.
        canvas.drawLine(marginLeft, flatHeight, marginRight, flatHeight, paint);
        canvas.drawLine(marginLeft, marginBottom, marginLeft, marginTop, paint);
    }

    public void setIsScrolling(boolean isScrolling, float scrollX) {
        this.isScrolling = isScrolling;
        this.scrollX = scrollX;
    }


    /**
     * Draws 31 evenly spaced points from start to end (i runs 0 to 30 inclusive); the caller's
     * stroke width of 5 makes them visible dots.
     */
    private void drawDashLine(float startX, float startY, float endX, float endY, Canvas canvas) {
        //分段数
        float dashStep = 30f;
        float stepX = (startX - endX) / dashStep;
        float stepY = (startY - endY) / dashStep;
        for (int i = 0; i <= dashStep; i++) {
            canvas.drawPoint(startX - stepX * i, startY - stepY * i, paint);
        }
    }

    //draw the point if the slider in, showing the x,y value of the point
    public void scrollEvent(float scrollX, Canvas canvas) {
        paint.setStrokeWidth(5);
        if (pointList == null || pointList.size() <= 0) {
            paint.setColor(getResources().getColor(R.color.red4));
        }

        for (Point point :
                pointList) {
            if (point.getX() >= scrollX) {
                paint.setColor(Color.RED);
                canvas.drawCircle(point.getX(), point.getY(), 10, paint);
                paint.setTextSize(25);
                canvas.drawText((Math.round(point.getValue() * 100) / 100f) + " " + yAxisUnit, point.getX() + 20, point.getY(), paint);
                canvas.drawText(point.getXValue() + " " + xAxisUnit, point.getX() + 20, point.getY() + 25, paint);
                break;
            }
        }
    }

    public void setAxisUnit(String xAxis, String yAxis) {
        this.xAxisUnit = xAxis;
        this.yAxisUnit = yAxis;
    }

    public String[] getAxisUnit() {
        return new String[]{xAxisUnit, yAxisUnit};
    }

    /**
     * onScroll records the finger's current x for the readout and redraws; a double tap restores
     * originMatrix.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setIsScrolling(true, e2.getX());
            postInvalidate();

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            resetSelf();
            return super.onDoubleTap(e);
        }
    }


    Matrix originMatrix = new Matrix();

    private void resetSelf() {
        Log.d(TAG, "reset self");
        matrix.set(originMatrix);
        invalidate();
    }

    /**
     * Returns the first multiple of 100 reached from the truncated number + 1, stepping by 2 from
     * even values: 95 becomes 96, 98, 100.
     */
    private float makeIt100Modable(float number) {
        number = (int) (number + 1);
        while (number % 100 != 0) {
            if ((number % 2) == 0) {
                number = number + 2;
            } else {
                number++;
            }
        }
        return number;
    }

    private float makeIt10Modable(float number) {
        number = (int) (number + 1);
        while (number % 10 != 0) {
            if ((number % 2) == 0) {
                number = number + 2;
            } else {
                number++;
            }
        }
        return number;
    }

    long longClickMeasure = 0;
    int firstX;

    /**
     * Smallest multiple of mod at or above (int)(number + 1): 47 gives 50, 50 gives 60, 0 gives
     * 10; for -25, truncation toward zero gives -24 and then -20.
     */
    private float makeItModable(float number, int mod) {
        // Counted in int: a float this far from zero would not change on ++.
        int rounded = (int) (number + 1);
        while (rounded % mod != 0) {
            rounded++;
        }
        return rounded;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        {
            if (scrollable)
                detector.onTouchEvent(ev);

            if (touchable) {
                AppCompatImageView view = (AppCompatImageView) v;

                if (originMatrix == null) {
                    originMatrix.set(view.getMatrix());
                }

                switch (ev.getAction() & MotionEvent.ACTION_MASK) {    //extract 8 bit, 11111111
                                                                        // & cancel the higher order bit
                    case MotionEvent.ACTION_DOWN:
                        // A first finger snapshots the matrix; mode LONG_CLICK leaves MOVE events
                        // without effect until a second finger starts a zoom.
                        savedMatrix.set(matrix);
                        startPoint.set(ev.getX(), ev.getY());
                        mode = LONG_CLICK;
                        firstX = (int) (ev.getX());
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oriDis = distance(ev);
                        // Zoom starts only if the two fingers are over 10 px apart, so the ratio
                        // below never divides by a tiny distance.
                        if (oriDis > 10f) {
                            savedMatrix.set(matrix);
                            midPoint = middlePoint(ev);
                            mode = ZOOM;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //两点的距离大于 10
                        if (mode == ZOOM) {
                            float newDistance = distance(ev);
                            if (newDistance > 10f) {
                                matrix.set(savedMatrix);
                                // Scale is relative to the distance at zoom start: fingers moving
                                // from 200 to 300 px apart give 1.5 about the midpoint.
                                float scale = (newDistance / oriDis);
                                matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                view.setImageMatrix(matrix);
                                invalidate();
                            }
                        }
                        break;
                }
            }
            // Events are consumed only when scrolling or zooming is enabled; otherwise the view's
            // own touch handling gets them.
            return scrollable || touchable;
        }
    }

    /**
     * Uses pointers 0 and 1; onTouch calls this and distance only after a second pointer went
     * down.
     */
    private PointF middlePoint(MotionEvent event) {
        float x_ = event.getX(0) + event.getX(1);
        float y_ = event.getY(0) + event.getY(1);
        return new PointF(x_/2, y_/2);
    }

    private float distance(MotionEvent event){
        float x_ = event.getX(0) - event.getX(1);
        float y_ = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x_*x_ + y_*y_);
    }

    public void setFillSize(boolean fillSize) {
        this.fillSize = fillSize;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Euclid's algorithm; the XOR swap puts the larger value in a. For 30 and 80: 80 % 30 = 20, 30
     * % 20 = 10, 20 % 10 = 0, result 10. reCalculateYRange only passes values of at least 10.
     */
    public static int maxCommonDivisor(int a, int b) {
        if (a < b) {
            a ^= b;
            b ^= a;
            a ^= b;
        }
        int c = a % b;
        if (c == 0) {
            return b;
        } else {
            return maxCommonDivisor(b, c);
        }
    }

    private String[] parseToTimeArray(String[] xArr) {
        String[] timeArr = new String[xArr.length];
        for (int i = 0; i < timeArr.length; i++) {
            timeArr[i] = parseToTime(xArr[i]);
        }
        return timeArr;
    }

    /**
     * Each x unit counts as 5 seconds: "13.33" gives 66 seconds, shown as 1:06.
     */
    private String parseToTime(String str) {
        int totalSeconds = (int) (Float.parseFloat(str) * 5);
        int mins = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return mins + ":" + (seconds < 10 ? ("0" + seconds) : String.valueOf(seconds));
    }

    public void setxAxisTime(boolean xAxisTime) {
        this.xAxisTime = xAxisTime;
    }

}
