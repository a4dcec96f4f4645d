package ly.img.android.serializer._3._0._0

import android.graphics.Paint
import ly.img.android.serializer._3.type.WriteAsString

/**
 * A text: its words, colours, font, size, width, place, rotation in radians, flips, alignment and time span.
 */
data class PESDKFileTextSpriteOptions(
  var text: String = "",
  var color: PESDKFileSuperColor = PESDKFileSuperColor(),
  var backgroundColor: PESDKFileSuperColor = PESDKFileSuperColor(),
  var fontIdentifier: String = "",
  var fontSize: Double = 0.0,
  var maxWidth: Double = 0.0,
  var rotation: Double = 0.0,
  var position: PESDKFileVector = PESDKFileVector(),
  var flipHorizontally: Boolean = false,
  var flipVertically: Boolean = false,
  var alignment: Alignment = Alignment.CENTER,
  var startTime: Double? = null,
  var endTime: Double? = null
) {
  @WriteAsString
  enum class Alignment(val value: Paint.Align) {
    LEFT(Paint.Align.LEFT),
    CENTER(Paint.Align.CENTER),
    RIGHT(Paint.Align.RIGHT);

    /**
     * Written to the file as "left", "center" or "right".
     */
    override fun toString() = name.lowercase()

    companion object {
      // Every Paint.Align has an entry, so first never throws for a non-null value.
      @JvmStatic
      fun fromValue(align: Paint.Align) = values().first { it.value == align }
    }
  }
}
