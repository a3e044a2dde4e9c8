/*
 * Makes round copies of a bitmap by painting one circle whose fill comes from a bitmap shader.
 */
package com.obralix.callrecorderpro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageUtils {

    /**
     * Draws the photo from its top-left corner into a size x size bitmap, inside a circle of
     * diameter size; outside the circle stays transparent.
     */
    public static Bitmap circleCrop(Bitmap photo, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats the photo's edge pixels, so a photo smaller than size fills the rest of
        // the circle with its edge colours.
        paint.setShader(new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For size 100 the circle is centred at (50, 50) with radius 50 and touches all four
        // edges.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
