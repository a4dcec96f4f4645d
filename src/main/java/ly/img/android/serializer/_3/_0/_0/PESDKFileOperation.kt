package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.FileMapper

/**
 * Base of all operations. The type string decides which subclass a map is read into; an unknown type
 * is read as null.
 */
abstract class PESDKFileOperation {
  abstract var type: String

  /**
   * The options of one operation kind.
   */
  interface Options

  companion object {
    /**
     * Every operation subclass must be listed here, or fromValue returns null for its type.
     */
    private val TYPES = mapOf(
      "transform" to PESDKFileTransformOperation::class.java,
      "orientation" to PESDKFileOrientationOperation::class.java,
      "filter" to PESDKFileFilterOperation::class.java,
      "adjustments" to PESDKFileAdjustmentsOperation::class.java,
      "focus" to PESDKFileFocusOperation::class.java,
      "sprite" to PESDKFileSpriteOperation::class.java,
      "audio" to PESDKFileAudioOperation::class.java,
      "trim" to PESDKFileTrimOperation::class.java,
      "backgroundRemoval" to PESDKFileBackgroundRemovalOperation::class.java
    )

    /**
     * A type value that is not a string throws ClassCastException rather than giving null.
     */
    @JvmStatic
    fun fromValue(value: Map<String, Any?>): PESDKFileOperation? =
      TYPES[value["type"] as String?]?.let { FileMapper.getReader(it).readObjectMap(value) }
  }
}
