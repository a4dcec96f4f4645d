/*
 * Holds one piece of text with its frame and font, plus a mutable scale that defaults to 1 and a
 * fixOffset flag that defaults to false.
 */
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

internal data class TextDesignElement constructor(
  val text: String,
  val frame: MultiRect,
  val font: FontAsset,
  var scale: Float = 1f,
  val fixOffset: Boolean = false
)
