/*
 * Draws a string centred on a square of solid colour, for use as a generated icon.
 */
package com.hz.iriszhao.nxtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtils {

    /**
     * A size x size square of backgroundColor with text centred on it.
     */
    public static Bitmap getNumberBitmap(int size, String text, int textColor, int backgroundColor) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(size / 2.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The baseline sits half of ascent plus descent below the centre; ascent is negative, so
        // with size 100, ascent -30 and descent 8 the baseline is at 50 + 11 = 61, which centres
        // the glyphs vertically.
        canvas.drawText(text, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2, paint);
        return bitmap;
    }
}
