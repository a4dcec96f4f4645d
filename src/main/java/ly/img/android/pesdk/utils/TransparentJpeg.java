package ly.img.android.pesdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * An image without alpha (such as a JPEG) made transparent by a grey mask image.
 */
public class TransparentJpeg {
    /**
     * @return a copy of color whose alpha is the brightness of the mask at the same place (the mask
     * is scaled to the color's size): white is opaque, black transparent
     */
    public static Bitmap combineColorWithMask(Bitmap color, Bitmap mask) {
        int width = color.getWidth();
        int height = color.getHeight();
        int[] pixels = new int[width * height];
        int[] alpha = new int[width * height];
        color.getPixels(pixels, 0, width, 0, 0, width, height);
        // Scaled with filtering, so a mask of any size lines up pixel for pixel.
        Bitmap.createScaledBitmap(mask, width, height, true).getPixels(alpha, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Keeps the colour's RGB and takes alpha from the mask's red channel; a grey mask has
            // equal channels.
            pixels[i] = (pixels[i] & 0x00FFFFFF) | (Color.red(alpha[i]) << 24);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
