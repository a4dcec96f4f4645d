package ly.img.android.pesdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ly.img.android.PESDK;
import ly.img.android.R;

/**
 * Bitmap helpers.
 */
public class BitmapFactoryUtils {
    /**
     * A 1 x 1 transparent bitmap, drawn where there is nothing to draw.
     */
    public static final Bitmap NOTHING_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * @return the bitmap of a drawable resource, at its own pixel size
     */
    public static Bitmap decodeResource(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // No density scaling, so the bitmap keeps the pixel size of the resource file.
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * @return the width and height of a drawable resource's bitmap, at its own pixel size
     */
    public static int[] decodeSize(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Only the bounds are read and no pixels are allocated. The size arrives in outWidth and
        // outHeight, which are -1 if decoding fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * @return the placeholder shown for a missing or broken image, null if it can't be decoded
     */
    public static Bitmap missingOrBrokenIcon() {
        return decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
    }
}
