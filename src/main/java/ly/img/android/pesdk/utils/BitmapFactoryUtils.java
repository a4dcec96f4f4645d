package ly.img.android.pesdk.utils;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapFactoryUtils {
    /**
     * A 1 x 1 transparent bitmap, drawn where there is nothing to draw.
     */
    public static final Bitmap NOTHING_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
}
