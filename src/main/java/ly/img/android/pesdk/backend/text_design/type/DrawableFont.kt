/*
 * Caches typefaces loaded from font asset files and measures the ink bounds of text drawn with
 * them. The cache is shared by the whole process and keyed by font path, so all instances for the
 * same file use one Typeface. The bounds are returned as a MultiRect from its pool.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset
import kotlin.math.ceil

/**
 * A typeface that measures text: the bounds of the ink of a text at a font size.
 */
class DrawableFont(val typeface: Typeface?) {

    /** The typeface of the font file that [font] names in the app's assets, loaded once per file. */
    constructor(font: FontAsset) : this(synchronized(typefaces) {
        // The lock covers creating a missing entry, so two threads can't load the same file at
        // once.
        typefaces.getOrPut(font.fontPath) { Typeface.createFromAsset(IMGLY.appContext.assets, font.fontPath) }
    })

    /**
     * The bounds of the ink of [text] drawn at [fontSize] with its baseline origin at 0, 0: negative
     * top, width and height as drawn. Measures one space when the text is empty, so a row never has
     * a zero size.
     */
    fun boundsOf(text: String, fontSize: Float, textAlign: Paint.Align = Paint.Align.LEFT): MultiRect {
        val paint = Paint().also {
            it.typeface = typeface
            it.textSize = fontSize
            it.textAlign = textAlign
        }
        val measured = text.ifEmpty { " " }
        val bounds = Rect()
        paint.getTextBounds(measured, 0, measured.length, bounds)
        // Whitespace has no ink, so getTextBounds gives an empty rect; the box then spans the
        // advance width and the font's ascent to descent.
        if (bounds.isEmpty) {
            val metrics = paint.fontMetricsInt
            bounds.set(0, metrics.ascent, ceil(paint.measureText(measured)).toInt(), metrics.descent)
        }
        return MultiRect.obtain(bounds)
    }

    private companion object {
        val typefaces = HashMap<String, Typeface>()
    }
}
