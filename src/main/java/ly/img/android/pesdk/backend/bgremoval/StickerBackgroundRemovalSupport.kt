package ly.img.android.pesdk.backend.bgremoval

/**
 * Whether the background of a sticker can be removed: not known yet, or found out by segmenting it.
 */
enum class StickerBackgroundRemovalSupport {
    /**
     * UNKNOWN until segmentation ran; YES or NO hold its result.
     */
    UNKNOWN, YES, NO
}
