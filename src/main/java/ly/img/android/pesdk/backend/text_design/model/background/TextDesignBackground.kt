package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue

/**
 * The [TextDesignBackground] can render a background to a text design.
 */
interface TextDesignBackground {

    /**
     * Create and draw a [TextDesignBackground] on the given [canvas]
     */
    fun render(
        canvas: Canvas,
        size: SizeValue,
        relativeInsets: MultiRect,
        tintColor: Int,
        pseudoRandom: PseudoRandom
    )
}
