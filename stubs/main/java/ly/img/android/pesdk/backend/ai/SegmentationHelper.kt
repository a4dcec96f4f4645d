package ly.img.android.pesdk.backend.ai

import android.graphics.Bitmap

/**
 * Stand-in for the optional background-removal module (an on-device segmentation model, which
 * can't be had here). It segments nothing: no bitmap is ever processed and the callback is never
 * called, as when the model finds no foreground to cut out.
 */
class SegmentationHelper {
    fun setOnSegmentationDone(callback: (Bitmap, Boolean) -> Unit) {}

    /** @return false: nothing was processed */
    fun lazyProcessFromBitmap(force: Boolean, input: () -> Bitmap): Boolean = false

    fun release() {}
}
