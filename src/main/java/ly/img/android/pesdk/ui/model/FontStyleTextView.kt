package ly.img.android.pesdk.ui.model

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.regex.Pattern
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.ui.text.R

/**
 * A [android.widget.TextView] that renders its text as a path, drawn with ten times the text size
 * and scaled down by the same factor, or a default preview text if it has no text of its own.
 */
open class FontStyleTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * A [String] property representing the default text to be rendered in case the [FontStyleTextView]
     * doesn't have any of its own.
     */
    val defaultText: String = this.resources.getText(R.string.pesdk_text_button_fontPreview).toString()

    /**
     * Regex matching every character that is not in Unicode's categories of 'Letters', 'Numbers',
     * 'Punctuation' or 'Separators'. Matching characters are removed before rendering.
     */
    val textRegex: String = "[^\\p{L}\\p{N}\\p{P}\\p{Z}]"

    /**
     * The actual [TextPaint] being used for painting all the text stuff.
     */
    val drawPaint: TextPaint = TextPaint().apply {
        style = Paint.Style.FILL
    }

    /**
     * The [Path] instance used for drawing.
     */
    val drawPath: Path = Path()

    /**
     * The [MultiRect] instance receiving the bounds of the text path.
     */
    val drawBounds: MultiRect = MultiRect.obtain()

    /**
     * Used to cache the forwarded [CharSequence] and it's already filtered equivalent.
     */
    var cachedText: CharSequence? = null
    var cachedResult: String = ""

    init {
        // Without font padding, line metrics do not add space above and below the glyphs.
        includeFontPadding = false
        // Below API 28 a software layer is used for drawing, and a hardware layer is used from 28
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }
    }

    /**
     * Using this to tie in the correct 'state'-bound color(s) of the
     * [FontStyleTextView]'s style TextAppearance.
     * ([TextView.getTextColors])
     */
    @SuppressLint("MissingSuperCall")
    public override fun draw(canvas: Canvas) {
        drawPaint.color = textColors.getColorForState(this.drawableState, textColors.defaultColor)
        drawPaint.typeface = typeface
        // The path is built at ten times the text size and the canvas is scaled by 0.1 below, so
        // the glyph outlines keep their precision at the displayed size.
        drawPaint.textSize = textSize * 10

        // get path and bounds
        val drawText = stripText(text)?.takeIf { !it.isBlank() } ?: defaultText
        drawPaint.getTextPath(drawText, 0, drawText.length, 0F, 0F, drawPath)
        drawPath.computeBounds(drawBounds, false)

        // Scaling about the view centre, then translating by the path bounds, centres the text's
        // actual ink rather than its baseline origin. This works because bounds and view size are
        // both in unscaled units.
        canvas.scale(0.1F, 0.1F, width / 2F, height / 2F)
        canvas.translate(-drawBounds.left + (width  - drawBounds.width) / 2,
                -drawBounds.top + (height - drawBounds.height) / 2)
        canvas.drawPath(drawPath, drawPaint)
    }

    /**
     * Performs regex filtering of the passed [CharSequence].
     * @param text: The [CharSequence] that is to be filtered
     * @return The filtered [String], or the cached result if [text] equals [cachedText].
     */
    fun stripText(text: CharSequence): String {
        // Equality rather than identity is checked, so an equal sequence reuses the last filtered
        // string and skips the regex on every draw.
        if (text == cachedText) return cachedResult
        // The pattern is compiled again on each cache miss.
        val result = Pattern.compile(textRegex).matcher(text).replaceAll("")
        cachedText = text
        cachedResult = result
        return result
    }

    /**
     * Final, so subclasses cannot override the layer type set during construction.
     */
    final override fun setLayerType(layerType: Int, paint: Paint?) {
        super.setLayerType(layerType, paint)
    }
}
