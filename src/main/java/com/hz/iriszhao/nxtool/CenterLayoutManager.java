package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A LinearLayoutManager whose smooth scroll stops with the target item in the centre.
 */
public class CenterLayoutManager extends LinearLayoutManager {
    /**
     * Milliseconds per inch of scroll. A larger value scrolls slower.
     */
    private float millisecondsPerInch = 25f;

    public CenterLayoutManager(Context context) {
        super(context);
    }

    public void setMILLSECONDS_PER_INCH(float millisecondsPerInch) {
        this.millisecondsPerInch = millisecondsPerInch;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // a fast seek step can pass over a far target without seeing it, so a target more than a
        // screen away is first jumped to, a screen short of it
        int first = findFirstVisibleItemPosition();
        int last = findLastVisibleItemPosition();
        // At least 1, so the jump margin is never zero when a single item is visible.
        int span = Math.max(last - first, 1);
        // Example: items 10 to 15 visible, span 5, target 40. Since 40 > 20, it jumps to 35 and
        // smooth-scrolls the rest. With no children, first is NO_POSITION and there is no jump.
        if (first != RecyclerView.NO_POSITION && (position < first - span || position > last + span)) {
            scrollToPositionWithOffset(position < first ? position + span : position - span, 0);
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // The offset that moves the view's centre onto the box's centre. snapPreference is
                // ignored.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel. At 480 dpi, 25 / 480 is about 0.052 ms per pixel.
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
