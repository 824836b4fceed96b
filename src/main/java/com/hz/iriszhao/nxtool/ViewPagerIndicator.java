/*
 * Builds a row of dot ImageViews inside a given LinearLayout, one per page, and highlights the dot
 * matching the selected ViewPager page. The constructor creates all dots up front, marking the
 * first as selected. onPageSelected later swaps backgrounds by index, reusing the tinted drawable
 * kept from construction. The scroll callbacks do nothing.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator implements ViewPager.OnPageChangeListener {
    private static final String TAG = ViewPagerIndicator.class.getSimpleName();
    private Context context;
    private ViewPager viewPager;
    private LinearLayout dotLayout;
    private int size;
    private int dotImage = R.drawable.blackdot;
    private int selectedDotImage = R.drawable.bigblackdot;
    private int imgSize = 10;
    private Drawable drawable;
    private List<ImageView> dotViewLists = new ArrayList<ImageView>();


    public ViewPagerIndicator(Context context, ViewPager viewPager, LinearLayout dotLayout, int size){
        this.context = context;
        this.viewPager = viewPager;
        this.dotLayout = dotLayout;
        this.size = size;
        for(int i = 0; i < size; i++){
            ImageView dot = new ImageView(context);
            // Each dot is a fixed imgSize square (10 by 10) with 25 of margin on each side;
            // setting width and height overrides the wrap-content values.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 25;
            params.rightMargin = 25;
            params.width = params.height = imgSize;
            if(i == 0) {
                // The selected dot is the larger image tinted red. The result is kept in the
                // drawable field because onPageSelected reuses this same instance for whichever
                // dot becomes selected.
                drawable = context.getResources().getDrawable(selectedDotImage);
                ColorStateList colorStateList = ColorStateList.valueOf(context.getResources().getColor(R.color.red2));
                drawable = ImageUtils.tintDrawable(drawable, colorStateList);
                dot.setBackground(drawable);
            } else {
                dot.setBackgroundResource(dotImage);
            }
            dotLayout.addView(dot, params);
            dotViewLists.add(dot);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for(int i = 0; i < size; i++){
            // position % size maps a page index to a dot, so with size 4 page 6 lights dot 2.
            // Every other dot is reset to the plain image, leaving one dot highlighted.
            if(position % size == i){
                dotViewLists.get(i).setBackground(drawable);
            } else {
                dotViewLists.get(i).setBackgroundResource(dotImage);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
