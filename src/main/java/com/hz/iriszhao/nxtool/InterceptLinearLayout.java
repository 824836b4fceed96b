package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * While intercept is set, it takes its children's touches, so a tap reaches its own click
 * listener.
 */
public class InterceptLinearLayout extends LinearLayout {
    private boolean intercept = false;

    public InterceptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True takes the whole gesture from the children. Children already touched get
        // ACTION_CANCEL.
        return intercept;
    }
}
