package ly.img.android.pesdk.backend.bgremoval

import android.graphics.Bitmap
import ly.img.android.pesdk.backend.ai.SegmentationHelper

/**
 * Processes bitmaps for foreground mask (background removal / segmentation).
 * Delegates to SegmentationHelper when the AI module is on the classpath; no-op otherwise.
 */
class StickerSegmentationHelper {

    /**
     * Typed as Any? so no field of the AI module's type is needed; if that class is absent,
     * construction throws NoClassDefFoundError and the helper stays null.
     */
    private val segmentationHelper: Any? = try {
        SegmentationHelper()
    } catch (e: NoClassDefFoundError) {
        null
    }

    /** Callback invoked when segmentation completes. */
    var onSegmentationDone: (Bitmap, Boolean) -> Unit = { _, _ -> }
        set(value) {
            // Forwarding can still hit the missing class, so the error is swallowed and the
            // callback is only stored locally.
            try {
                (segmentationHelper as? SegmentationHelper)?.setOnSegmentationDone(value)
            } catch (e: NoClassDefFoundError) {
            }
            field = value
        }

    /** Process the bitmap lazily if segmentation is available; otherwise no-op. */
    fun lazyProcessFromBitmap(force: Boolean, input: () -> Bitmap): Boolean {
        // Returns false when segmentation is unavailable, so callers treat it as not processed.
        return (segmentationHelper as? SegmentationHelper)?.lazyProcessFromBitmap(force, input) ?: false
    }

    fun release() {
        // Same guard as the setter: release is a no-op when the AI module is absent.
        try {
            (segmentationHelper as? SegmentationHelper)?.release()
        } catch (e: NoClassDefFoundError) {
        }
    }
}
