/*
 * Draws a horizontal heat bar: a rectangle inset 100 px from each side, overlaid with one coloured
 * vertical strip per data value. setDataArrayList copies the values and computes five rank bounds
 * from their minimum and maximum. onDraw maps each value through determineColor to one of five
 * colour resources and places the strips at even steps between two blank end regions. The static
 * sliderView field points at the most recently constructed instance and is cleared when that
 * instance is detached.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SliderView extends View {

    private Paint paint = new Paint();
    private Path path = new Path();
    private List<Integer> dataArrayList = new ArrayList<>();
    private int  marginLeft, marginRight, marginBottom;
    float[] dataRank = new float[5];//用于判断数据处于哪一个等级，列表中的值为该等级的上限
    int minimum, maximum; //用于数据的等级排列
    /**
     * Set by every constructor call, so it holds the latest instance; onDetachedFromWindow clears
     * it only if it still points at the view being detached.
     */
    static SliderView sliderView;

    /**
     * Overwritten by each determineColor call, so getDeterminedColor reports the colour of the
     * last value classified.
     */
    int determinedColor = getResources().getColor(R.color.thermodynamic_bar);

    public SliderView(Context context, AttributeSet attrs){
        super(context, attrs);
sliderView = this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // the static reference would otherwise keep a closed screen alive
        if (sliderView == this) {
            sliderView = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Margins are recomputed on every draw so that size changes take effect.
        marginLeft = 100;
        marginRight = this.getWidth() - 100;
        marginBottom = this.getHeight();

        // The int subtraction is divided by 6 before conversion to float, so this truncates: a
        // 1000 px view gives a span of 800 and a blank end region of 133, not 133.33.
        float blockLongerWidth = (marginRight - marginLeft)/6;  // 总宽度的六分之一留白
        // This expression is float because blockLongerWidth is a float: (800 - 266) / 192 ≈ 2.78
        // px per step.
        float blockWidth = (marginRight - marginLeft - 2 * blockLongerWidth) / 192; // 剩下的宽度分成192份
        drawAvailableBackground(canvas);

        int color;
        // Strip i is centred at marginLeft + blockLongerWidth + i * blockWidth and spans half a
        // step on each side; with 193 values the last centre lands exactly at marginRight -
        // blockLongerWidth.
        for (int i = 0; i < dataArrayList.size(); i++) {
            color = determineColor(dataArrayList.get(i));
            // The first strip extends only to the right and the last only to the left, so the
            // coloured run starts and ends exactly on the outer centres.
            if (i == 0) {
                drawOneSection(canvas, marginLeft + blockLongerWidth, marginLeft + blockLongerWidth + 0.5f * blockWidth, color);
            } else if (i == dataArrayList.size() - 1) {
                drawOneSection(canvas, marginLeft + blockLongerWidth + i * blockWidth - 0.5f * blockWidth, marginLeft + blockLongerWidth + i * blockWidth, color);
            } else {
                drawOneSection(canvas, marginLeft + blockLongerWidth + i * blockWidth -  0.5f * blockWidth, marginLeft + blockLongerWidth + i * blockWidth + 0.5f * blockWidth, color);
            }
        }
    }

    /**
     * Stores a copy so later changes to the caller's list do not alter the drawing; nothing here
     * calls invalidate, so the new data shows on the next draw.
     */
    public void setDataArrayList(List<Integer> datasArrayList) {
        this.dataArrayList = new ArrayList<>(datasArrayList);
        rankData(datasArrayList);
    }

    //初始底板，将模块设置为底板颜色
    private void drawAvailableBackground(Canvas canvas) {
        path = new Path();
        path.moveTo(marginLeft, 0);
        path.lineTo(marginRight, 0);
        path.lineTo(marginRight, marginBottom);
        path.lineTo(marginLeft, marginBottom);
        path.lineTo(marginLeft, 0);
        // The background uses the same colour as rank 0.
        paint.setColor(getResources().getColor(R.color.thermodynamic_bar));
        canvas.drawPath(path, paint);
    }

    private void drawOneSection(Canvas canvas, float start, float end, int color) {
        path = new Path();
        path.moveTo(start, 0);
        path.lineTo(end, 0);
        path.lineTo(end, marginBottom);
        path.lineTo(start, marginBottom);
        path.lineTo(start, 0);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }


    //5个等级，按照所有数据的最值进行划分
    private void rankData(List<Integer> data) {
        // The range is that of this data alone.
        minimum = data.isEmpty() ? 0 : data.get(0);
        maximum = minimum;
        for (int i : data) {
            minimum = Math.min(minimum, i);
            maximum = Math.max(maximum, i);
        }
        // The int difference is divided before conversion, so bounds step in whole numbers: min 10
        // and max 33 give step 4 and bounds 14, 18, 22, 26, 30, and values 31–33 fall through to
        // rank 4; if all values are equal, every bound equals the minimum.
        float rankStep = (maximum - minimum) / 5;
        for (int i = 1; i < 6; i++) {
            dataRank[i - 1] = minimum + rankStep * i;
        }
    }

    //根据划分的等级返回相对应的颜色
    public int determineColor(float d) {
        if (dataRank == null) return getResources().getColor(R.color.thermodynamic_bar);
        // Finds the first bound the value does not exceed; the else branch makes values above
        // every bound rank 4. With the bounds above, 20 yields position 2.
        int position = 0;
        for (int i = 0; i < dataRank.length; i++) {
            if (d <= dataRank[i]) {
                position = i;
                break;
            } else {
                position = 4;
            }
        }
        switch (position) {
            case 4:
                determinedColor = getResources().getColor(R.color.thermodynamic_bar_4);
                break;
            case 3:
                determinedColor = getResources().getColor(R.color.thermodynamic_bar_3);
                break;
            case 2:
                determinedColor = getResources().getColor(R.color.thermodynamic_bar_2);
                break;
            case 1:
                determinedColor = getResources().getColor(R.color.thermodynamic_bar_1);
                break;
            case 0:
                determinedColor = getResources().getColor(R.color.thermodynamic_bar);
                break;
        }
        return determinedColor;
    }

    /**
     * Returns the colour from the most recent determineColor call, or the base bar colour if none
     * has run yet.
     */
    public int getDeterminedColor(){
        return determinedColor;
    }

}
