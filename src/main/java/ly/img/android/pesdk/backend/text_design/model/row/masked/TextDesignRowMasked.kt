package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A row whose words stand on one line on a filled block in [backgroundColor]. Masked, the text is
 * cut out of the block; otherwise it is drawn on it, in black or white to contrast with the block
 * when [isAutoAdjustTextColor]. In an inverted layout, where everything is drawn white, the text of
 * a row with a background is always cut out, so that it stays visible.
 */
open class TextDesignRowMasked(words: Words, width: Float, attributes: TextDesignAttributes) : TextDesignRow(words, width, attributes) {

    var backgroundColor: Int = attributes.tintColor
    var usedInInvertedLayout = false
    var isMasked = true
    var isAutoAdjustTextColor = true

    protected val backgroundPaint = Paint().also { it.isAntiAlias = true; it.isFilterBitmap = true }

    /** The space between the block's edges and the text, relative to the row's width. */
    protected open val relativeInsets: MultiRect get() = DEFAULT_INSETS

    protected open val hasBackground get() = true

    /**
     * All four insets are fractions of the width, top and bottom too, so the margin stays
     * proportional when the height changes. With width 200 and the default 0.05, each side loses
     * 10.
     */
    override fun insetTextFrame(textFrame: MultiRect) {
        textFrame.set(
            textFrame.left + relativeInsets.left * size.width,
            textFrame.top + relativeInsets.top * size.width,
            textFrame.right - relativeInsets.right * size.width,
            textFrame.bottom - relativeInsets.bottom * size.width
        )
    }

    override fun calculateLayoutElements(): List<TextDesignElement> {
        val text = words.joined()
        val bounds = DrawableFont(attributes.font).boundsOf(text, TEXT_SIZE)
        val left = relativeInsets.left * size.width
        val top = relativeInsets.top * size.width
        val textWidth = size.width - left - relativeInsets.right * size.width
        // The text box takes the aspect of the measured ink. Bounds of 400 × 100 and a text width
        // of 180 give a height of 45.
        val textHeight = textWidth * bounds.height / bounds.width
        size.height = top + textHeight + relativeInsets.bottom * size.width
        // The bounds come from a pool, so nothing may read them after this.
        bounds.recycle()
        return listOf(TextDesignElement(text, MultiRect.permanent(left, top, left + textWidth, top + textHeight), attributes.font))
    }

    /**
     * In an inverted layout everything is drawn white, so text on a background can only show as a
     * hole.
     */
    protected val isTextCutOut get() = isMasked || (usedInInvertedLayout && hasBackground)

    /** True if the background is drawn over the text; a cut-out text always needs it below. */
    protected open val isBackgroundAboveText get() = false

    override fun render(canvas: Canvas) {
        // A separate layer lets DST_OUT erase only this row's background, not what lies under the
        // row.
        canvas.saveLayer(frame, null)
        if (!isBackgroundAboveText) drawBackground(canvas)
        // DST_OUT clears the background wherever the text's ink falls, leaving the text as a hole.
        if (isTextCutOut) textPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        super.render(canvas)
        // Reset, or the shared paint would cut out text in the next render too.
        textPaint.xfermode = null
        if (isBackgroundAboveText) drawBackground(canvas)
        canvas.restore()
    }

    protected open fun drawBackground(canvas: Canvas) {
        backgroundPaint.color = backgroundColor
        canvas.drawRect(frame, backgroundPaint)
    }

    override fun textColor() = when {
        // With DST_OUT only the alpha counts, so any opaque colour cuts the text out completely.
        isTextCutOut -> Color.BLACK
        isAutoAdjustTextColor && hasBackground -> if (isLight(backgroundColor)) Color.BLACK else Color.WHITE
        else -> attributes.textColor
    }

    /**
     * Weighted luma against half of 255. Pure red scores about 76, so it gets white text.
     */
    private fun isLight(color: Int) = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 127.5

    companion object {
        private val DEFAULT_INSETS = MultiRect.permanent(0.05f, 0.05f, 0.05f, 0.05f)
    }
}
