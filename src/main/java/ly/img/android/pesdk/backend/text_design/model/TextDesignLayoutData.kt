/*
 * Holds a laid-out text design (its text, word lines, rows, spacing, insets and optional
 * background) and works out its overall size. Width is fixed at construction, while height is
 * recomputed on every read from the rows, the line spacing and the vertical insets, each relative
 * value multiplied by that width.
 */
package ly.img.android.pesdk.backend.text_design.model

import android.graphics.RectF

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

class TextDesignLayoutData(
    internal val text: String,
    internal val lines: ArrayList<Words>,
    internal val relativeInsets: MultiRect,
    internal var relativeLineSpacing: Float,
    internal val rows: List<TextDesignRow>,
    internal var background: TextDesignBackground?,
    private val width: Float
) {

    /**
     * Example: rows 30 and 40 high, spacing 0.1, width 200, top and bottom insets 0.05 give 70 +
     * 0.1·200 + 10 + 10 = 110. Because relativeLineSpacing is a var, later reads reflect its new
     * value.
     */
    internal val size: SizeValue
        get() {
            val rowSpacingCount = rows.size - 1

            var layoutHeight = rows.fold(0f) { previous: Float, row ->
                previous + row.size.height
            }
            layoutHeight += rowSpacingCount * relativeLineSpacing * width

            val insets = RectF(
                relativeInsets.left * width, relativeInsets.top * width,
                relativeInsets.right * width, relativeInsets.bottom * width
            )

            layoutHeight += insets.top + insets.bottom

            return SizeValue(width, layoutHeight)
        }
}
