package ly.img.android.serializer._3._0._0

import android.graphics.Color
import kotlin.math.roundToInt

/**
 * A colour as red, green, blue and alpha from 0 to 1.
 */
data class PESDKFileSuperColor(var rgba: RGBA = RGBA()) {
  /**
   * Each channel is scaled from 0–255 to 0–1, so 0xFFFF0000 gives 1, 0, 0, 1.
   */
  constructor(color: Int) : this(RGBA(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f))

  /**
   * value rounds back to 0–255, so a channel of 0.5 becomes 128.
   */
  data class RGBA(var r: Float = 0f, var g: Float = 0f, var b: Float = 0f, var a: Float = 1f) {
    /**
     * The colour as an Android ARGB int.
     */
    val value: Int
      get() = Color.argb((a * 255).roundToInt(), (r * 255).roundToInt(), (g * 255).roundToInt(), (b * 255).roundToInt())
  }
}
