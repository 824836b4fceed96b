/*
 * Draws a line chart of paired x and y float lists onto an image view, with gridlines, axis
 * labels, a translucent fill under the line and a tooltip for the point under the finger, and lets
 * the user pinch to zoom it. Callers pass the lists with setXDataYData, then call setIvScanTop so
 * that the x and y ranges and the label arrays (time, power) are derived from the data. onDraw
 * then reads top, yMin, YList_Length and the static xFactor to map values to pixels. Touch input
 * goes through onTouch: with scrollable set, a GestureDetector turns drags into a tooltip position
 * and double taps into a zoom reset; with touchable set, a two-finger spread scales the matrix
 * that onDraw concatenates onto the canvas. Each redraw rebuilds pointList, which the tooltip
 * search then reads.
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
import java.util.Locale;

/**
 * PV和IV曲线绘制
 * 
 * @method: 绘制曲线，放大缩小等操作
 */

public class MPPTCurve extends AppCompatImageView implements View.OnTouchListener{
    private static final String TAG = MPPTCurve.class.getSimpleName();
    public static final int IV_MODE = 0x3;
    public static final int PV_MODE = 0x4;

    private Context context;
    private String title = "";   //标题
    float xMax;
    float yMax;

    private List<Float> xList;
    public List<Float> yList;
    List<Point> pointList;

    float xMin;
    /**
     * Integer.MAX_VALUE marks that no data has been scanned yet; onDraw checks for it before
     * lifting the x axis, and resetPVScanAxis puts it back before every scan.
     */
    float yMin = Integer.MAX_VALUE;

    int marginTop;
    int marginBottom;
    int marginRight;
    int marginLeft;
    float xAxisOffset = 0;

    float top;

    /**
     * X tick labels, one per vertical gridline from left to right; setIvScanTop replaces them.
     */
    private String[] time = {"0", "1", "2", "3", "4", "5", "6"};

    /**
     * Number of horizontal gridlines and y labels; reCalculateYRange may change it, and resetYAxis
     * then rebuilds power with the new length.
     */
    private int YList_Length = 6;
    private String[] power = new String[YList_Length];
    private String[] generalXArr = new String[7];

    Paint paint;  // 画笔
    private Matrix matrix = new Matrix();       // 基础变换矩阵
    private Matrix savedMatrix = new Matrix();  // 双指缩放时使用
    private PointF midPoint = new PointF();     // 双指中点坐标
    private PointF startPoint = new PointF();   // 触摸起始坐标
    private float oriDis = 1f;                  // 双指起始距离
    //x轴起始值
    private int startV = 200;
    /**
     * Static, so every instance reads and writes the same value; it is the x value placed at the
     * right edge, taken from xMax in onDraw when x data exists and set back to 192 by each
     * constructor.
     */
    private static float xFactor = 192f;
    int firstX;

    private GestureDetector detector;

    private static final int NONE = 0;          // 初始状态
    private static final int ZOOM = 2;          // 缩放状态
    private static final int LONG_CLICK = 1;

    /**
     * LONG_CLICK after the first finger lands, ZOOM once a second finger lands more than 10 px
     * away, NONE when a second finger lifts; only ZOOM makes moves rescale.
     */
    private int mode = NONE;                    // 当前状态

    private boolean draggable = true;
    private int curveMode;
    /**
     * A new Matrix is the identity, so the double-tap reset returns the chart to its unzoomed
     * state.
     */
    Matrix originMatrix = new Matrix();

    /**
     * Screen x of the last drag, where the dashed marker is drawn and the tooltip search starts.
     */
    float scrollX;
    boolean isScrolling;
    private MonitorActivity monitorActivity;
    private Handler handler = new Handler();
    private String xAxisUnit = "";
    private String yAxisUnit = "";
    private boolean fillSize = true;
    private boolean rotate = false;
    private boolean scrollable = false;
    SliderView sliderView;
    private boolean touchable = false;
    private boolean xAxisTime = false;
    long longClickMeasure = 0;
    public MPPTCurve(Context context) {
        super(context);
        initView(context);
        sliderView = SliderView.sliderView;
    }

    public MPPTCurve(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        sliderView = SliderView.sliderView;
    }

    /**
     * <p><b>Description：</b>View组件初始化</p>
     *
     * @method: initView
     */
    private void initView(Context context) {
        this.monitorActivity = MonitorActivity.monitorActivity;
        this.context = context;
        this.title = "";
        paint = new Paint();
        pointList = new ArrayList<Point>();
        isScrolling = false;
        this.top = 8000;
        this.xMax = 8000;
        this.yMax = 8000;
        xFactor = 192f;
        this.curveMode = 0;
        // MATRIX scale type makes the view apply the image matrix that the zoom code sets.
        setScaleType(ImageView.ScaleType.MATRIX);
        detector = new GestureDetector(context, new MyGestureListener());
        setOnTouchListener(this);

        // Placeholder y labels "0" to "5" until setTop computes real ones.
        for (int i = 0; i < YList_Length; i++) {
            power[i] = String.valueOf(i);
        }
    }

    public void setCurveMode(int mode){
        this.curveMode = mode;
    }
    public void setTitle(String title) {
        this.title = title;
    }


    public String getTitle() {
        return title;
    }

    /**
     * <p><b>Description：</b>更新X轴和Y轴数据集合</p>
     *
     * @method: setXDataYData(List<Float> x, List<Float> y)
     */
    public void setXDataYData(List<Float> x, List<Float> y) {
        // Only references are stored, so later changes to the lists show at the next redraw; the
        // axis ranges are not recomputed until setIvScanTop is called.
        this.xList = x;
        this.yList = y;
    }

    public void setTop(List<Float> list) {
        // Relies on yMin already holding the data minimum, which setIvScanTop sets through
        // resetPVScanAxis first.
        this.top = resetYAxis(list);
    }

    /**
     * Starts from -2^31 so that any float in the list replaces it. For an empty list the range
     * is kept as it was, since rounding and trimming that sentinel would never end.
     */
    private float resetYAxis(List<Float> list) {
        float y = -(float)Math.pow(2, 31);
        for (float f : list) {
            y = Math.max(y, f);
        }
        if (!list.isEmpty()) {
            reCalculateYRange(this.yMin, y);
        }

        // Rebuilt here because reCalculateYRange may have changed YList_Length. Label i is yMin
        // plus i steps, cut to int: top 60, yMin -30 and length 4 give -30, 0, 30, 60.
        power = new String[YList_Length];
        for (int i = 0; i < YList_Length; i++) {
            power[i] = String.valueOf((int)(i * ((this.top - this.yMin) / (YList_Length - 1)) + this.yMin));
        }
        return top;
    }

    /**
     * reCalculate Y axis range
     * @param min
     * @param max
     */
    private void reCalculateYRange(float min, float max) {
        // All values at or below zero. Example min -140, max -25: span 115, so yMin = -200 and top
        // rounds -25 up to 0; the step is 40 and tightening moves yMin to -160.
        if (max <= 0) {
            if (max -min <= 100) {
                this.yMin = -makeItModable(-min, 10);
                this.top = makeItModable(max, 10);
            }
            else {
                this.yMin = -makeItModable(-min, 100);
                this.top = makeItModable(max, 100);
            }
            YList_Length = 6;
        }
        else if (min >= 0) {
            if (max <= 100) {
                this.top = makeItModable(max, 10);
            }
            else {
                this.top = makeItModable(max, 100);
            }
            YList_Length = 6;
        }
        //正负
        else {
            // The data straddles zero; minr and max1 are the smaller and larger of the two
            // magnitudes.
            float minr = Math.min(max, Math.abs(min));
            float max1 = Math.max(max, Math.abs(min));
            float minor, major;
            if (max1 <= 100) {
                minor = makeItModable(minr, 10);
                major = makeItModable(max1, 10);
            }
            else {
                minor = makeItModable(minr, 100);
                major = makeItModable(max1, 100);
            }
            // minor is at least 10 here, so neither division nor maxCommonDivisor sees zero. range
            // counts gcd-sized steps over both sides: min -20, max 50 give minor 30, major 60, gcd
            // 30, range 3.
            int M = (int)major / (int)minor;
            int range = (int)(major + minor) / maxCommonDivisor((int)major, (int)minor);

            if (range <= 12) {
                // In the -20/50 case this gives 4 gridlines, with top 60 and yMin -30.
                YList_Length = range +1;
            }
            else if (major - minor > (M+1) * minor) {
                major = (M+1) * minor;
                YList_Length = M + 3;
            }
            else {
                YList_Length = 5;
                minor = major;
            }

            // The larger rounded magnitude goes on the side where the data reaches further from
            // zero.
            if (max > Math.abs(min)) {
                this.top = major;
                this.yMin = -minor;
            }
            else {
                this.top = minor;
                this.yMin = -major;
            }
        }

        // 收紧范围，使上下边界贴近数据
        float range = (this.top - this.yMin) / (YList_Length - 1);
        while (this.top - range > max) {
            this.top -= range;
        }
        while (this.yMin + range < min) {
            this.yMin += range;
        }
    }

    private float resetXAxis(List<Float> list) {
        // For an empty list the result stays at -2^31.
        float x = -(float)Math.pow(2, 31);
        for (float f: list) {
            x = Math.max(x, f);
        }
        return x;
    }

    public List<Float> getyList() {
        return this.yList;
    }

    public void clearData() {
        yList = new ArrayList<>();
    }

    /**
     * <p><b>Description：</b>IV和PV扫描需要重新配置数据，轴，附件窗口所需的参数等</p>
     *
     * @method: setIvScanTop(List<Float> xList, List<Float> yList)
     */
    public void setIvScanTop(List<Float> xList, List<Float> yList) {
        // Order matters: resetPVScanAxis must set yMin before setTop reads it, and xMax must be
        // set before setGeneralXArray uses it.
        this.xMax = resetXAxis(xList);
        // Starts its maximum at 0, so yMax is never negative.
        this.yMax = resetPVScanAxis(yList);
        setTop(yList);
        generalXArr = setGeneralXArray(this.xMax);
        if (xAxisTime)
            time = parseToTimeArray(generalXArr);
        else
            time = generalXArr;
    }

    private String[] setGeneralXArray(float xMax) {
        String[] generalXArray = new String[GENERAL_LENGTH];
        for (int i = 0; i < GENERAL_LENGTH; i++) {
            // Seven labels evenly spaced from startV to xMax, each step rounded to hundredths and
            // then printed with one decimal; xMax 800 gives "200.0", "300.0" up to "800.0".
            generalXArray[i] = String.format(Locale.US, "%.1f", startV + Math.round((xMax - startV) / (GENERAL_LENGTH - 1) * 100 * i) / 100f);
        }
        return generalXArray;
    }

    private float resetPVScanAxis(List<Float> yList) {
        float y = 0;
        // Reset first so that an empty list leaves the marker value that onDraw tests.
        yMin = Integer.MAX_VALUE;
        for (float f: yList) {
            y = Math.max(f, y);
            yMin = Math.min(yMin, f);
        }
        return y;
    }

    private static final int GENERAL_LENGTH = 7;
    /**
     * <p><b>Description：</b>绘图函数</p>
     *
     * @method: onDraw(Canvas canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);             //抗锯齿
        canvas.concat(matrix);                // 设置矩阵
        Path path = new Path();

        if (xList != null && xList.size() > 0) {
            xFactor = xMax;
        }

        // 1. 图表边距
        marginLeft = 100;
        marginTop = 100;
        // These are the pixel coordinates of the plot's bottom and right edges, not margin widths.
        marginBottom = getHeight() - 100;
        marginRight = getWidth() - 100;

        // 2. 计算坐标间距 和平均距离
        float yScale = top == yMin ? 0 : (marginBottom - marginLeft) / (top - yMin);
        // The int division gives whole pixels, so gridlines can end a few pixels short of the
        // right edge.
        float xDistance = (marginRight - marginLeft) / (GENERAL_LENGTH - 1);
        // Pixels per x unit: an x of startV lands on the left edge and xFactor on the right edge.
        float xScale = (float) (marginRight - marginLeft) / (xFactor - startV);

        // 计算Y坐标
        float yDistance = (marginBottom - marginLeft) / (YList_Length-1);
        paint.setTextSize(40);
        paint.setColor(getResources().getColor(R.color.icon_blue));
        canvas.drawText(this.title, marginLeft + 45, marginLeft - 30, paint);

        // 4. 绘制XY轴
        paint.setStrokeWidth(1);
        paint.setColor(getResources().getColor(R.color.red));

        //正常情况
        if (yMin != 2147483647 && yMin < 0 && top > 0) {
            xAxisOffset = (float)(Math.abs(yMin) * yScale);
        }
        //只有负范围
        else if (top <= 0) {
            // With only non-positive values, the x axis sits at the top edge.
            this.xAxisOffset = marginBottom - marginTop;
        }
        else {
            this.xAxisOffset = 0;
        }
        // Pixel y of the x axis; the fill outline closes against it and x labels follow it.
        float xFinal = marginBottom - xAxisOffset;
        // 绘制单位

        paint.setColor(getResources().getColor(R.color.babyBlue));
        canvas.drawText(xAxisUnit, marginRight + 50, marginBottom + 20 - xAxisOffset, paint);
        canvas.drawText(yAxisUnit, marginLeft - 20, marginTop - 20, paint);


        //绘图起点
        float x = marginLeft, y = marginBottom, x1, y1;
        paint.setStrokeWidth(5);
        paint.setColor(getResources().getColor(R.color.deepGray));

        // 5. 绘制折线
        if (yList != null && yList.size() != 0) {
            pointList.clear();
            float tempX = marginLeft;
            String temp = "";

            for (int i = 0; i < yList.size(); i++) {
                // A y value with no matching x is placed at x = 0.
                float tempXValue = xList != null && i < xList.size() ? xList.get(i) : 0;
                float y2 = yList.get(i) - yMin;
                temp += y2 + " ";
                x1 = marginLeft + (tempXValue - startV) * xScale;
                y1 = marginBottom - y2 * yScale;
                pointList.add(new Point(x1, y1, yList.get(i), i, tempXValue));

                canvas.drawCircle(x1, y1, 1, paint);
                // The fill outline rises from the axis to the first point, follows every point,
                // then drops to the axis at the last x and runs back to the first x.
                if (i == 0 && fillSize) {
                    path.moveTo(x1, xFinal);
                    path.lineTo(x1, y1);
                    tempX = x1;
                } else if (i > 0) {
                    canvas.drawLine(x, y, x1, y1, paint);
                    if (fillSize) {
                        path.lineTo(x1, y1);
                        if (i == yList.size() - 1) {
                            path.lineTo(x1, xFinal);
                            path.lineTo(tempX, xFinal);
                        }
                    }
                }
                x = x1;
                y = y1;
            }
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.lightBlue));
            // Only the fill is translucent, because each later setColor call replaces the alpha
            // with that color's own.
            paint.setAlpha(100);

            // The paint style is never changed from its default fill, so the outline is drawn as
            // an area; when fillSize is false the path is empty.
            canvas.drawPath(path, paint);

        }

        // 6. 绘制悬浮框
        if (isScrolling) {
            // Must follow step 5, because it searches the pointList that step just rebuilt.
            scrollEvent(scrollX, canvas);
            paint.setStrokeWidth(5);
            drawDashLine(scrollX, marginBottom, scrollX, marginTop, canvas);
        }


        // 7. 绘制X 坐标
        paint.setTextSize(25);
        float timeX = 0;
        for(int i = 0; i < time.length; i++) {
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.barColor));
            // The first label starts at its gridline; the others are shifted 20 px left.
            if (i == 0)
                canvas.drawText(time[i], marginLeft + timeX, marginBottom + 20 + 20 - xAxisOffset, paint);
            else
                canvas.drawText(time[i], marginLeft + timeX - 20, marginBottom + 20 + 20 - xAxisOffset, paint);

            paint.setColor(Color.GRAY);
            // Vertical gridline from the bottom up to y = marginLeft, which equals the top margin.
            canvas.drawLine(marginLeft + timeX, marginBottom, marginLeft + timeX, marginLeft, paint);
            timeX += xDistance;
        }

        // 8. 绘制Y坐标
        float count = 0;
        // One row per entry in power, each yDistance pixels above the previous one, starting at
        // the bottom edge.
        for (int i = 0; i < power.length; i++, count += yDistance) {
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.barColor));
            canvas.drawText(power[i], marginLeft - 60 , marginBottom - count + 10, paint);
            paint.setColor(Color.GRAY);
            canvas.drawLine(marginLeft, marginBottom - count, marginRight, marginBottom - count, paint);
        }

        paint.setStrokeWidth(1);
        paint.setColor(getResources().getColor(R.color.barColor));
        canvas.drawLine(marginLeft, xFinal, marginRight, xFinal, paint);
        canvas.drawLine(marginLeft, marginBottom, marginLeft, marginTop, paint);



    }

    public void setIsScrolling(boolean isScrolling, float scrollX) {
        // Does not redraw; onScroll follows it with postInvalidate.
        this.isScrolling = isScrolling;
        this.scrollX = scrollX;
    }

    private void drawDashLine(float startX, float startY, float endX, float endY, Canvas canvas) {
        // Draws 31 dots (i runs from 0 to 30 inclusive), evenly spaced between the two ends.
        float point = 30;
        float deltaX = (startX - endX) / point;
        float deltaY = (startY - endY) / point;
        for (int i = 0; i <= point; i += 1) {
            canvas.drawPoint(startX - deltaX * i, startY - deltaY * i, paint);
        }
    }

    public void scrollEvent(float scrollX, Canvas canvas) {
        paint.setStrokeWidth(5);
        // With no points, this color carries over to the dashed line drawn next.
        if (pointList == null || pointList.size() <= 0)
            paint.setColor(getResources().getColor(R.color.red4));
        for (Point point : pointList) {
            // Picks the first point in list order whose screen x is at or right of the finger; if
            // none qualifies, nothing is drawn.
            if (point.getX() >= scrollX) {
                paint.setColor(Color.RED);
                canvas.drawCircle(point.getX(), point.getY(), 10, paint);
                paint.setTextSize(25);
                // Rounds to two decimals: 12.345 becomes round(1234.5) / 100 = 12.35.
                canvas.drawText(Math.round(point.getValue() * 100) / 100f + " " + yAxisUnit, point.getX() + 20, point.getY(), paint);
                canvas.drawText(point.getXValue() + " " + xAxisUnit, point.getX() + 20, point.getY() + 25, paint);
                return;
            }
        }
    }

    public void setAxisUnit(String xAxisUnit, String yAxisUnit) {
        this.xAxisUnit = xAxisUnit;
        this.yAxisUnit = yAxisUnit;
    }

    public String[] getAxisUnit() {
        return new String[]{xAxisUnit, yAxisUnit};
    }

    private void resetSelf() {
        Log.d(TAG, "reset self");
        matrix.set(originMatrix);
        invalidate();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setIsScrolling(true, e2.getX());
            postInvalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Reached only when scrollable is set, since the detector receives events only then.
            resetSelf();
            return super.onDoubleTap(e);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (scrollable) {
            detector.onTouchEvent(event);
        }

        if (!touchable) {
            // Without touchable, the event is consumed only if scrollable is set, and zooming is
            // skipped.
            return scrollable || touchable;
        }

        AppCompatImageView view = (AppCompatImageView) v;
        if (originMatrix == null) {
            originMatrix.set(view.getMatrix());
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = LONG_CLICK;
                firstX = (int) event.getX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oriDis = distance(event);
                // Fingers closer than 10 px are ignored, which also keeps a tiny oriDis out of the
                // later division.
                if (oriDis > 10f) {
                    savedMatrix.set(matrix);
                    midPoint = middlePoint(event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    float newDist = distance(event);
                    if (newDist > 10f) {
                        // Each move starts again from the matrix saved at gesture start, so the
                        // scale never compounds: spreading from 200 px to 300 px gives exactly
                        // 1.5.
                        matrix.set(savedMatrix);
                        float tScale = newDist / oriDis;
                        matrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
                        // onDraw concatenates matrix onto the canvas, so the whole chart scales
                        // around midPoint.
                        view.setImageMatrix(matrix);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
        }
        return scrollable || touchable;
    }

    /**
     * 中心点
     */
    private PointF middlePoint(MotionEvent event) {
        // Reads pointers 0 and 1; it is called only after a second finger has landed.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }

    /**
     * 计算两点间距离
     */
    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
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
     * Euclid's algorithm, swapping first so that a is not less than b; b must be nonzero. gcd(90,
     * 40): 90 % 40 = 10, then 40 % 10 = 0, giving 10.
     */
    public static int maxCommonDivisor(int a, int b) {
        if (a < b) {
            int t = a;
            a = b;
            b = t;
        }
        int r = a % b;
        if (r == 0)
            return b;
        else
            return maxCommonDivisor(b, r);
    }

    private String[] parseToTimeArray(String[] value) {
        String[] array = new String[value.length];
        for (int i = 0; i < array.length; i++) {
            array[i] = parseToTime(value[i]);
        }
        return array;
    }

    private String parseToTime(String value) {
        // The label value times five, split into minutes and two-digit seconds: "12.0" gives 60,
        // so "1:00", and "200.0" gives 1000, so "16:40".
        int val = (int)(Float.parseFloat(value) * 5);
        int min = val/60, sec = val % 60;
        String x = (sec < 10 ? "0" + sec : String.valueOf(sec));
        return min + ":" + x;
    }

    public void setxAxisTime(boolean xAxisTime) {
        this.xAxisTime = xAxisTime;
    }

    private float makeIt100Modable(float value) {
        // Steps by 2 from even values and by 1 from odd ones until reaching a multiple of 100: 150
        // gives 151, 152 and so on up to 200.
        float x = (int)(value + 1);
        while (x % 100 != 0) {
            if (x % 2 == 0)
                x += 2;
            else
                x += 1;
        }
        return x;
    }

    private float makeIt10Modable(float value) {
        // Same stepping, ending at a multiple of 10: 83 gives 84, 86, 88, 90.
        float x = (int)(value + 1);
        while (x % 10 != 0) {
            if (x % 2 == 0)
                x += 2;
            else
                x += 1;
        }
        return x;
    }

    /**
     * Returns the next multiple of modValue above the truncated value: 83 gives 90, an exact 90
     * gives 100, and -25 gives -20, because Java's % keeps the sign and the loop climbs toward
     * zero.
     */
    private float makeItModable(float value, int modValue) {
        // Counted in int: a float this far from zero would not change on += 1.
        int x = (int)(value + 1);
        while (x % modValue != 0) {
            x += 1;
        }
        return x;
    }
}
