/*
 * Small bitmap helpers: tinting a drawable, loading a bitmap from a content URI and squeezing a
 * bitmap through JPEG to a size limit.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    private static final int MAX_IMAGE_BYTES = 100 * 1024;

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate comes first so the tint does not spread to other drawables that share the same
        // loaded state.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    public static Bitmap getBitmapFormUri(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();
        return bitmap;
    }

    /**
     * Lowers the JPEG quality until the image fits in 100 KB, or the quality reaches 10.
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        // Quality goes 100, 90 and on down to 10, so there are at most nine retries; an image
        // still above 100 KB at 10 is returned as it is.
        while (stream.size() > MAX_IMAGE_BYTES && quality > 10) {
            stream.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
        // Decoding the JPEG back means the returned bitmap carries the compression loss; the size
        // limit applies to the JPEG, not to the decoded bitmap.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
    }
}
