package ly.img.android.pesdk.backend.text_design.kotlin_extension

import android.graphics.Canvas
import android.graphics.Paint

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.DrawableFont

/**
 * Bounds are measured at this fixed size only to get the text's aspect; the frame width then
 * decides the real scale.
 */
private const val RENDER_FONT_SIZE = 1000f

/**
 * Draws the given text with the given [frame] using the given [Canvas]
 * @param alignBoundsToOrigin Set this true, if the bounds of the text should be used,
 * and false if the origin should be used for frame alignment.
 */
fun Canvas.drawTextAccurateInFrame(text: String, paint: Paint, frame: MultiRect,
                          alignBoundsToOrigin: Boolean = false) {
    save()

    val font = DrawableFont(paint.typeface)
    val textBounds = font.boundsOf(text, RENDER_FONT_SIZE, textAlign = paint.textAlign)

    // The scale maps the measured width onto the frame width, so a frame 500 wide gives 0.5 here.
    val scale = frame.width / textBounds.width

    translate(frame.left, frame.top)
    scale(scale, scale)
    if (alignBoundsToOrigin) translate(-textBounds.left, -textBounds.top)
    val originalTextSize = paint.textSize
    paint.textSize = RENDER_FONT_SIZE
    drawText(text, 0f, 0f, paint)
    paint.textSize = originalTextSize

    // Restores the translate and scale so the caller's canvas matrix is unchanged.
    restore()
}
