/*
 * Draws one or more polylines of PointF data on an image view, with a title, grid lines, axis
 * labels and unit text. setPointLists scans all points for their x and y extremes and can override
 * them with borders. When asked, it also builds x labels evenly from 0 to xMax, and y labels after
 * reCalculateYRange rounds the y range to tidy steps. Each onDraw recomputes margins and
 * pixel-per-unit scales from the view size, moves the x axis to the zero line when the data
 * crosses zero, and draws the curves before the axes. Touches can feed a gesture detector with the
 * scroll position and pinch-zoom the image matrix.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @ProjectName: NXTool
 * @Package: com.hz.iriszhao.nxtool
 * @ClassName: GeneralBrokenLine
 * @Description: to draw a broken polyline with input value
 * <br/> 折线图
 */
public class GeneralBrokenLine extends AppCompatImageView implements View.OnTouchListener {
    private final static String TAG = GeneralBrokenLine.class.getSimpleName();
    /**
     * 曲线集合
     */
    private List<List<PointF>> pointLists;
    private String title = "";
    /**
     * 封装的画笔，封装了画笔的一些配置
     */
    Paint paint;
    /**
     * 表头字体大小
     */
    int titleSize = 40;
    /**
     * 保存x轴所有点中的最大值
     */
    float xMax = Integer.MIN_VALUE;
    /**
     * 保存x轴所有点中的最小值
     */
    float xMin = Integer.MAX_VALUE;
    /**
     * 保存y轴所有点中的最大值
     */
    float yMax = Integer.MIN_VALUE;
    /**
     * 保存y轴所有点中的最小值
     */
    float yMin = Integer.MAX_VALUE;
    /**
     * x轴偏移 X轴坐标点
     */
    float xAxisOffset = 0;
    /**
     * X轴时间坐标
     */
    private String[] time = new String[]{"0", "4:00", "8:00", "12:00", "16:00", "20:00", "24:00"};
    /**
     * X轴上的数据个数
     */
    private int xLabelLength = 7;
    /**
     * Y轴上的数据个数
     */
    private int yLabelLength = 6;
    /**
     * Y轴坐标
     */
    private String[] yLabels = new String[0];
    /**
     * X轴坐标
     */
    private String[] xLabels = new String[0];
    /**
     * 曲线路径
     */
    Path path;
    /**
     * x轴单位
     */
    float widthUnit;
    /**
     * y轴单位
     */
    float heightUnit;
    /**
     * y轴上坐标点的单位距离
     */
    float yLabelUnit;
    /**
     * x轴上坐标点的单位距离
     */
    float xLabelUnit;
    float lastY, lastX;
    boolean isScrolling;
    /**
     * x轴上0刻度距离控件左边的距离
     */
    int marginLeft;
    /**
     * y轴上0刻度距离控件下方的距离
     */
    int marginBottom;
    /**
     * 上边框的位置
     */
    int marginTop;
    /**
     * 右边框的位置
     */
    int marginRight;
    /**
     * 左右移动过程中 x轴的点
     */
    float scrollX;
    /**
     * 记录滚动的点击事件起点x坐标
     */
    int firstX;
    /**
     * X轴的y值，不一定和Y轴底部对齐
     */
    float onXAxisHeight;
    /**
     * 用于记录拖拉图片移动的坐标位置
     */
    private Matrix matrix = new Matrix();
    /**
     * 用于记录开始时候的坐标位置
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * 两个手指的中点
     */
    private PointF midPoint = new PointF();
    /**
     * 手指按下的起始点
     */
    private PointF startPoint = new PointF();
    /**
     * Finger spacing captured when the second pointer goes down; the zoom scale during a move is
     * the current spacing divided by this value.
     */
    private float oriDis = 1f;
    /**
     * 动作标志：无
     */
    private static final int NONE = 0;
    /**
     * 动作标志：拖动
     */
    private static final int LONG_CLICK = 1;
    /**
     * 动作标志：缩放
     */
    private static final int ZOOM = 2;
    /**
     * 初始状态
     */
    private int mode = NONE;
    /**
     * X轴单位
     */
    private String xAxisUnit = "";
    /**
     * Y轴单位
     */
    private String yAxisUnit = "";
    /**
     * y轴缩放系数
     */
    private float yFactor = 1f;
    /**
     * 在绘制时，是否填充波形(即波形与坐标轴围成的区域)
     */
    private boolean fillSize = false;

    /**
     * 轴是否可滑动
     */
    private boolean scrollable = false;
    /**
     * 是否可缩放
     */
    private boolean touchable = false;
    /**
     * 绘制点是否为圆形，半径大小
     */
    private int circleRadius = 1;
    /**
     * 颜色数组，每条曲线颜色不同
     */
    private int[] colorIntArray = new int[]{R.color.babyBlue, R.color.red2, R.color.comfort_green, R.color.darkYellow, R.color.pieColor1};
    /**
     * 手势感知
     */
    private GestureDetector detector;
    List<PointF> pointList = new ArrayList<>();
    long longClickMeasure = 0L;

    public GeneralBrokenLine(Context context) {
        super(context);
        initView(context);
    }

    public GeneralBrokenLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Shared by both constructors. The MATRIX scale type lets the matrix passed to setImageMatrix
     * in onTouch take effect, and the view listens to its own touches.
     */
    private void initView(Context context) {
        title = "";
        paint = new Paint();
        path = new Path();
        pointLists = new ArrayList<>();
        isScrolling = false;
        setScaleType(ImageView.ScaleType.MATRIX);
        detector = new GestureDetector(context,new MyGestureListener());
        setOnTouchListener(this);
    }


    /**
     * 设置所画多条曲线 集合方式  进行时间转换
     * 设置 x坐标点上的label与 y点上的label
     */
    public void setPointLists(final @Nullable List<List<PointF>> pointLists, boolean hasLabel, @Nullable Integer[] borders) {
        // The list is stored before the null or empty check, so passing either makes onDraw stop
        // after the title, while the old bounds and labels are kept.
        this.pointLists = pointLists;
        if (pointLists == null || pointLists.size()<=0) {
            return;
        }
        // 每次计算前先恢复默认值
        xMax = Integer.MIN_VALUE;
        xMin = Integer.MAX_VALUE;
        yMax = Integer.MIN_VALUE;
        yMin = Integer.MAX_VALUE;

        for (List<PointF> pointList : pointLists) {
            for (PointF point : pointList) {
                xMax = Math.max(xMax, point.x);
                xMin = Math.min(xMin, point.x);
                yMax = Math.max(yMax, point.y);
                yMin = Math.min(yMin, point.y);
            }
        }
        // Borders are applied after the scan, so any non-null border entry replaces the scanned
        // extreme.
        if(borders!= null)
            modifyBorder(borders);
        if (hasLabel) {
            xLabels = new String[xLabelLength];
            yLabels = new String[yLabelLength];
            for (int i = 0; i < xLabelLength; i++) {
                // Labels run from 0 to xMax, not from xMin, rounded to two decimals. For example,
                // xMax 1440 with 7 labels gives 0, 240, 480 and so on up to 1440.
                float v = Math.round(xMax / (xLabelLength - 1) * 100f * i)/100f;
                xLabels[i] = String.valueOf(v);
            }
            //重新计算y值，避免超出标准刻度。
            reCalculateYRange(yMin, yMax);
            yLabels = new String[yLabelLength];
            DecimalFormat df = new DecimalFormat("0.0");
            for (int i = 0; i < yLabelLength; i++) {
                // Step between y labels. For example, yMin 0, yMax 80 and 6 labels give a step of
                // 16 and labels 0, 16, … 80; with yFactor 10 they become "0.0", "1.6", … "8.0".
                float v = ((yMax - yMin) / (yLabelLength - 1));
                if (yFactor == 1f) {
                    yLabels[i] = String.valueOf((int) (v * i + yMin));
                } else {
                    yLabels[i] = String.valueOf(df.format((float) (v * i + yMin) / yFactor));
                }
            }
        }
    }

    /**
     * 调用分钟刻度的坐标点
     */
    public void setXLabelAndYLabel(String[] xLabels, String[] yLabels) {
        // The lengths follow the given arrays, and calculateMarginAndUnit spaces the grid lines
        // from these lengths.
        this.xLabels = xLabels;
        this.yLabels = yLabels;
        this.xLabelLength = xLabels.length;
        this.yLabelLength = yLabels.length;
    }

    /**
     * 滑动轴 把分钟转化成对应的 时分
     */
    public void setTimeLabel() {
        // Treats each label as minutes. For example, "135.0" becomes "2:15". A label that fails to
        // parse is left as it was.
        for (int i = 0; i < xLabels.length; i++) {
            try {
                int h = (int) Float.parseFloat(xLabels[i]) / 60;
                int m = (int) Float.parseFloat(xLabels[i]) % 60;
                String ms = m < 10 ? "0" + m : String.valueOf(m);
                xLabels[i] = h + ":" + ms;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * y轴缩放系数
     */
    public void setYFactor(float factor) {
        this.yFactor = factor;
    }

    /**
     * 设置表头
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 设置表头字体大小
     */
    public void setTitleSize(int size) {
        this.titleSize = size;
    }


    /**
     * 重新计算控件上y轴的范围，避免超出最大刻度。
     */
    private void reCalculateYRange(float y0, float y1) {
        // Rounds the range outward to multiples of 10, or of 100 when the range is wide, in three
        // cases by sign. Example with y0 -20 and y1 50: neg 20 and pos 50, the gcd is 10, and
        // 70/10 gives 7 steps. That means 8 labels from -20 to 50, 10 apart.
        float newSec;//每个刻度差。
        if (y1 <= 0) {
            if(y1-y0 <= 100) {
                yMin = makeItModable(y0 * -1, 10) * -1;
                yMax = makeItModable(y1, 10);
                yLabelLength = 6;
            } else {
                yMin = makeItModable(y0 * -1, 100) * -1;
                yMax = makeItModable(y1, 100);
                yLabelLength = 6;
            }
        } else if (y0 >= 0) {
            if (y1 <= 100) {
                yMax = makeItModable(y1, 10);
            } else {
                yMax = makeItModable(y1, 100);
            }
            yLabelLength = 6;
        } else {//y0< 0, y1 > 0
            float neg = Math.min(y1, Math.abs(y0));
            float pos = Math.max(y1, Math.abs(y0));
            if (pos <= 100) {
                neg = makeItModable(neg, 10);
                pos = makeItModable(pos, 10);
            } else {
                neg = makeItModable(neg, 100);
                pos = makeItModable(pos, 100);
            }
            int t = (int) (pos/neg);
            // (pos+neg) divided by their gcd is the number of gcd-sized steps that span the whole
            // range.
            int lcm = (int) (pos+neg) / maxCommonDivisor((int) pos, (int) neg);
            if (lcm <=12) {
                yLabelLength = lcm +1;
            } else if (pos - neg > (t+1) * neg) {
                yLabelLength = t + 3;
                pos = (t+1) * neg;
            } else {
                // Falls back to a range symmetric about zero, with four steps of pos each side
                // combined.
                yLabelLength = 5;
                neg = pos;
            }
            if(y1 > Math.abs(y0)) {
                yMax = pos;
                yMin = neg * -1;
            } else {
                yMax = neg;
                yMin = pos * -1;
            }
        }

        // Spacing between labels. It is zero or less when the rounded range is flat, for example
        // when all values are 0, and then no trimming is done.
        newSec = (yMax - yMin) / (yLabelLength -1);
        if (newSec <= 0) {
            return;
        }
        Log.d(TAG, "newSec:" + newSec);
        // Drops whole steps from the top while the remaining range still covers y1, one label per
        // step removed.
        do {
            if (yMax - newSec >= y1) {
                yMax = yMax - newSec;
                Log.d(TAG, "yMax changed:" + yMax);
                yLabelLength--;
            } else {
                break;
            }
        } while (yLabelLength > 1);

        //y0-y1的范围本身高于yMin，则用默认标准刻度去除，若剪出别的精度问题后果自负。
        do {
            if (yMin + newSec <= y0) {
                yMin = yMin + newSec;
                yLabelLength--;
            } else {
                break;
            }
        } while (yLabelLength > 1);

        // With a single step left, the raw data range is used as it is.
        if (yLabelLength == 2) {
            yMax = y1; yMin = y0;
        }
        // Keeps at least two labels, so the label step divisor stays non-zero.
        yLabelLength = yLabelLength == 1 ? ++yLabelLength : yLabelLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The title is drawn before the empty check, so it shows even without data. Margins and
        // scales must be computed before the axis offset, which needs heightUnit.
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        drawTitle(canvas);
        if (pointLists == null || pointLists.size()<=0) {
            return;
        }

        calculateMarginAndUnit();
        calculateOffset();
        drawBrokenLine(canvas);
        // drawBrokenLine leaves alpha at 200 or 100, so it is restored before the axes are drawn.
        paint.setAlpha(255);
        drawAxis(canvas);
    }

    /**
     * 记录当前x坐标轴 滑动的目标值
     */
    public void setIsScrolling(boolean isScrolling, float scrollx) {
        // Called by the gesture listener with the current finger x.
        this.isScrolling = isScrolling;
        this.scrollX = scrollx;
    }

    /**
     * 绘制虚线
     */
    private void drawDashLine(float startX, float startY, float endX, float endY, Canvas canvas) {
        // Draws 31 evenly spaced dots from the start to the end inclusive with the current paint,
        // so the spacing is one thirtieth of the segment.
        float xf = (startX - endX) / 30;
        float yf = (startY - endY) / 30;
        for (int j = 0; j <= 30; j++) {
            canvas.drawPoint(startX - j * xf, startY - j * yf, paint);
        }
    }

    /**
     * 设置X和Y轴单位
     *
     * @param xUnit x轴单位
     * @param Yunit y轴单位
     */
    public void setAxisUnit(String xUnit, String Yunit) {
        xAxisUnit = xUnit;
        yAxisUnit = Yunit;
    }

    /**
     * 获取X和Y轴单位
     *
     */
    public String[] getAxisUnit() {
        return new String[]{xAxisUnit, yAxisUnit};
    }

    /**
     * 根据设置的边境要求，修改坐标轴首尾值
     * @param border 边境要求
     */
    public void modifyBorder(@Nullable Integer[] border) {
        // The entries are [xMin, xMax, yMin, yMax]. A null entry keeps the current value, and an
        // array of any length but 4 is ignored.
        if (border == null || border.length != 4)
            return;
        for(int i = 0; i < border.length; i ++) {
            if(border[i] != null) {
                if( i == 0)
                    xMin= border[i];
                else if(i==1)
                    xMax = border[i];
                else if(i==2)
                    yMin = border[i];
                else
                    yMax = border[i];
            }
        }
    }


    /**
     * 返回初始位置
     */
    private void resetSelf() {
        // Restores the matrix from originMatrix and redraws.
        matrix.set(originMatrix);
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees events only when scrolling is enabled. Without touchable, the zoom
        // handling is skipped and events are consumed only if scrollable.
        if (scrollable)
            detector.onTouchEvent(event);
        if (!touchable)
            return scrollable || touchable;

        // 通过View本身的setScaleType设置为matrix， 然后用matrix来控制
        AppCompatImageView view = (AppCompatImageView) v;
        if (originMatrix == null)
            originMatrix.set(view.getMatrix());
        // Masking removes the pointer index, so the secondary pointer down and up actions match
        // their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //手指压下屏幕
                savedMatrix.set(matrix); // 保存原来的matrix
                startPoint.set(event.getX(), event.getY());
                mode = LONG_CLICK;
                firstX = (int) event.getX();
                break;

            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //当屏幕上已经有一个点被按住，此时再按下其他点时触发。
                oriDis = distance(event);
                // Zoom starts only with fingers more than 10 px apart, so the later scale never
                // divides by a tiny spacing.
                if (oriDis > 10f) {
                    savedMatrix.set(matrix);
                    midPoint = middlePoint(event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) { //缩放模式
                    float newDist = distance(event);
                    if (newDist > 10f) {
                        // Starting each move from the matrix saved at gesture start makes the
                        // scale relative to the start, not compounded. For example, fingers 100 px
                        // apart at start and 150 px now give a scale of 1.5 about the midpoint.
                        matrix.set(savedMatrix);
                        float scale = newDist / oriDis;
                        // setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        view.setImageMatrix(matrix);
                        invalidate();
                    }
                }
                break;
            default:
                break;
        }
        return scrollable || touchable;
    }

    // 两点的中点
    private PointF middlePoint(MotionEvent event) {
        // Uses pointers 0 and 1 only, so at least two pointers must be down.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }

    // 两点的距离
    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 辗转相除法，计算两数的最大公约数
    public static int maxCommonDivisor(int m, int n) {
        // Euclid's algorithm; both arguments must be positive. For example, (20, 50) swaps to (50,
        // 20), then 50 % 20 = 10, then (20, 10) gives 10.
        if (m < n) {// 保证m>n,若m<n,则进行数据交换
            int temp = m;
            m = n;
            n = temp;
        }
        if (m % n == 0) {// 若余数为0,返回最大公约数
            return n;
        } else {// 否则,进行递归,把n赋给m,把余数赋给n
            return maxCommonDivisor(n, m % n);

        }
    }


    /**
     * 所有label 转译成时间
     *
     * @param labels
     * @return
     */
    private String[] parseToTimeArray(String[] labels) {
        // Applies parseToTime to each label, keeping the order.
        String[] results = new String[labels.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = parseToTime(labels[i]);
        }
        return results;
    }

    /**
     * label to time
     *
     * @param label
     * @return
     */
    private String parseToTime(String label) {
        String result;
        // Each label unit counts as 5 minutes. For example, "27" gives 135 minutes, shown as
        // "2:15".
        int minute = (int) ((Float.parseFloat(label) * 5));
        int hour = minute / 60;
        minute = minute % 60;
        String m = minute < 10 ? ("0" + minute) : String.valueOf(minute);
        result = hour + ":" + m;
        return result;
    }

    /**
     * 设置点是否为圆形，半径大小
     *
     * @param circleRadius
     */
    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    Matrix originMatrix = new Matrix();


    /**
     * 计算 外边距
     * 计算 x轴 y轴单位长度
     */
    private void calculateMarginAndUnit() {
        // The margins are a fixed 100 px. marginBottom and marginRight are the pixel coordinates
        // of the bottom and right plot edges, not distances. For example, an 1080x800 view gives
        // 700 and 980.
        marginLeft = 100;
        marginTop = 100;
        marginBottom = getHeight() - marginLeft;
        marginRight = getWidth() - marginTop;
        /** y 轴上每单位数值对应的像素长度 */
        if (yMax == yMin) {
            heightUnit = 0;
        } else {
            // Pixels per y unit. For example, with yMin 0 and yMax 80 on that view, (700-100)/80 =
            // 7.5 px.
            heightUnit = (marginBottom - marginTop) / (yMax - yMin);
        }
        /** x 坐标上的各个 value 值之间的 像素间隔 */
        if (xLabelLength == 1) {
            xLabelUnit = marginRight - marginLeft;
        } else {
            xLabelUnit = (float) (marginRight - marginLeft) / (xLabelLength - 1);
        }
        /** x 轴上每单位数值对应的像素长度 */
        if (xMax == 0) {
            widthUnit = marginRight - marginLeft;
        } else {
            // Scaling starts from x = 0, not xMin. For example, xMax 1440 over 880 px gives about
            // 0.611 px per unit.
            widthUnit = (marginRight - marginLeft) / xMax;
        }
        /** y 坐标上的各个 value 值之间的 像素间隔 */
        if (yLabelLength == 1) {
            yLabelUnit = marginBottom - marginTop;
        } else {
            yLabelUnit = (float) (marginBottom - marginTop) / (yLabelLength - 1);
        }
    }

    /**
     * 画折线
     * width Unit 先除后 * 为像素间隙
     */
    private void drawBrokenLine(Canvas canvas) {
        /** 折线上点 映射的 x y 坐标 */
        float x;
        float y;
        // lastX and lastY carry over between curves, but the first point of each curve draws no
        // line, so the curves are never joined.
        float lastX = marginLeft;
        float lastY = marginBottom;
        float firstX = lastX;
        paint.setStrokeWidth(5f);
        path.reset();
        int index = 0;
        for (List<PointF> pointFList: pointLists) {
            // Colors cycle through the array, so a sixth curve reuses the first color.
            paint.setColor(getResources().getColor(colorIntArray[index++ % colorIntArray.length]));
            paint.setAlpha(200);
            /** 画折线 */
            for (int i = 0; i < pointFList.size(); i++) {
                /** 获取映射 x y 坐标 */
                x = pointFList.get(i).x * widthUnit + marginLeft;
                // y is inverted because canvas y grows downward, and it is measured from yMin.
                y = marginBottom - (pointFList.get(i).y - yMin) * heightUnit;

                /** 画点   画线 */
                canvas.drawCircle(x, y, circleRadius, paint);
                if (i == 0) {
                    // One fill path holds every curve. Each curve starts on the x axis under its
                    // first point, follows the points, and closes back down at its last point. The
                    // path is filled once, after the loop.
                    if (fillSize) {
                        firstX = x;
                        path.moveTo(x, onXAxisHeight);
                        path.lineTo(x, y);
                    }
                } else {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                    if (fillSize) {
                        path.lineTo(x, y);
                        if (i == pointFList.size() - 1) {
                            path.lineTo(x, onXAxisHeight);
                            path.lineTo(firstX, onXAxisHeight);
                        }
                    }
                }
                lastX = x;
                lastY = y;
            }
        }
        if (fillSize) {
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.lightBlue));
            paint.setAlpha(100);
            canvas.drawPath(path, paint);
        }
    }


    /**
     * 根据原始数据画X轴
     */
    private void drawAxis(Canvas canvas) {
        paint.setTextSize(20);
        float startX = 0;
        for (int i = 0; i < xLabels.length; i++) {
            paint.setStrokeWidth(1f);
            paint.setColor(getResources().getColor(R.color.red));
            // x labels move up by xAxisOffset, so they follow the axis when zero lies inside the y
            // range. Vertical grid lines are xLabelUnit apart.
            canvas.drawText(xLabels[i], marginLeft + startX - 10, marginBottom + 20 + 20 - xAxisOffset, paint);

            paint.setColor(Color.GRAY);
            canvas.drawLine(marginLeft + startX, marginBottom, marginLeft + startX, marginTop, paint);
            startX += xLabelUnit;
        }

        startX = 0;
        for (int i = 0; i < yLabels.length; i++) {
            paint.setStrokeWidth(1f);
            paint.setColor(getResources().getColor(R.color.red));
            // y labels and horizontal grid lines go upward from the bottom edge, one every
            // yLabelUnit.
            canvas.drawText(yLabels[i], marginLeft - 60, (marginBottom - startX) + 10, paint);

            paint.setColor(Color.GRAY);
            canvas.drawLine(marginLeft, (marginBottom - startX), marginRight, marginBottom - startX, paint);
            startX = startX + yLabelUnit;

        }

        paint.setStrokeWidth(1f);
        paint.setColor(getResources().getColor(R.color.red));
        //画X轴、Y轴   边框
        canvas.drawLine(marginLeft, onXAxisHeight, marginRight, onXAxisHeight, paint);
        canvas.drawLine(marginLeft, marginBottom, marginLeft, marginTop, paint);

        paint.setTextSize(40);
        paint.setColor(getResources().getColor(R.color.babyBlue));
        canvas.drawText(xAxisUnit, marginRight + 50 - xAxisOffset, marginBottom + 20, paint);
        canvas.drawText(yAxisUnit, marginLeft - 20, marginTop - 20, paint);

    }

    /**
     * 计算横纵坐标偏移
     */
    private void calculateOffset() {
        // For example, yMin -20 with heightUnit 7.5 gives an offset of 150, so the axis sits 150
        // px above the bottom, at value 0. With all values negative the axis moves to the top
        // edge, and otherwise it stays at the bottom.
        if (yMin != Integer.MAX_VALUE && yMin < 0 && yMax > 0) {
            /** 把 xAxis 偏移至0坐标的位置 */
            this.xAxisOffset = Math.abs(yMin) * heightUnit;
        } else if (yMax < 0) {
            this.xAxisOffset = marginBottom - marginTop;
        } else {
            this.xAxisOffset = 0;
        }
        /** 重新为 onXAxisHeight 赋值 */
        onXAxisHeight = marginBottom - this.xAxisOffset;
    }

    /**
     * 绘制表头
     */
    private void drawTitle(Canvas canvas) {
        // Sets marginLeft here because the title is drawn before calculateMarginAndUnit runs. The
        // baseline sits 60 px from the top.
        marginLeft = 100;
        paint.setTextSize(titleSize);
        paint.setColor(getResources().getColor(R.color.babyBlue));
        canvas.drawText(title, marginLeft, marginLeft -40, paint);
    }


    /**
     * 是否填充波形与坐标轴围成的区域
     */
    public void setFillSize(boolean fillSize) {
        this.fillSize = fillSize;
    }

    /**
     * 清空原本保存的数据
     */
    public void clearData() {
        // An empty list makes onDraw stop after the title.
        this.pointLists = new ArrayList<>();
        invalidate();
    }

    /**
     * 滑动 判断当前点所在的坐标位置
     */
    public void scrollEvent(float x, Canvas canvas) {
        // When there is no data, only the color is set and nothing is drawn.
        paint.setStrokeWidth(5f);
        if (pointLists == null || pointLists.size() <= 0) {
            paint.setColor(getResources().getColor(R.color.red4));
            return;
        }

        // Marks the first point at or right of x on each curve.
        for (int k = 0; k < pointLists.size(); k++) {
            List<PointF> pointFList = pointLists.get(k);
            for (int i = 0; i < pointFList.size(); i++) {
                // Same mapping as drawBrokenLine, so the marker lands on the drawn point. It
                // relies on the margins and units from the last draw.
                float _x = marginLeft + pointFList.get(i).x * widthUnit;
                float _y = marginBottom - (pointFList.get(i).y - yMin) * heightUnit;

                if (_x >= x) {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(_x, _y, 10, paint);
                    paint.setTextSize(25);
                    canvas.drawText(pointFList.get(i).y + " " + yAxisUnit, _x + 20, _y, paint);
                    canvas.drawText(pointFList.get(i).x + " " + xAxisUnit, _x + 20, _y + 25, paint);
                    break;
                }
            }
        }
    }

    /**
     * 取数字相约定的倍数 (最大误差)
     */
    private float makeItModable(float number, int label) {
        if (number == Integer.MIN_VALUE || number == Integer.MAX_VALUE) {
            return 0;
        }
        float t = number - ((int) number) == 0f ? (int) number : (int) number +1;
        while (t % label != 0f) {
            t += 1;
        }
        return t;
    }


    /**
     * Only scroll is handled: it records the current finger x and asks for a redraw from any
     * thread.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            setIsScrolling(true, e2.getX());
            postInvalidate();
            return true;
        }
    }
}
