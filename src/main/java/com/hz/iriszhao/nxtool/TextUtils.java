/*
 * Shrinks a TextView's text size one pixel at a time until str fits within the given width, less
 * padding and 10 px of slack, then applies that size in pixels and sets the text.
 */
package com.hz.iriszhao.nxtool;

import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

public class TextUtils {

    public static void adjustTvTextSize(TextView textView, int width, String str) {
        int textViewWidth = width - textView.getPaddingLeft() - textView.getPaddingRight();
        textViewWidth = textViewWidth - 10;
        // If no room is left, the view's size and text are left unchanged.
        if (textViewWidth <= 0) return;

        // Measures with a copy of the view's paint so the view is not altered during the loop; the
        // size is only ever reduced, never increased.
        TextPaint textPaint = new TextPaint(textView.getPaint());
        float textSize = textPaint.getTextSize();

        while (textPaint.measureText(str) > textViewWidth) {
            textSize--;
            textPaint.setTextSize(textSize);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(str);
    }

}
