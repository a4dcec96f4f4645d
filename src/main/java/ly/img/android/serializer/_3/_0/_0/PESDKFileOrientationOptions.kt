package ly.img.android.serializer._3._0._0

/**
 * The image turned in steps of 90 degrees and flipped.
 */
data class PESDKFileOrientationOptions(var rotation: Int = 0, var flipHorizontally: Boolean = false, var flipVertically: Boolean = false) : PESDKFileOperation.Options {
  companion object {
    /**
     * Zero rotation and no flips; it equals any instance built with the defaults.
     */
    @JvmField
    val defaultInstance = PESDKFileOrientationOptions()
  }
}
