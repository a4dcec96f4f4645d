package ly.img.android.pesdk.backend.text_design.model.row.defaults

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A row with its words on one line that fills the row's width; the height follows the text's aspect.
 */
open class TextDesignRowSingle(words: Words, width: Float, attributes: TextDesignAttributes) : TextDesignRow(words, width, attributes) {

    override fun calculateLayoutElements(): List<TextDesignElement> {
        val text = words.joined()
        val bounds = DrawableFont(attributes.font).boundsOf(text, TEXT_SIZE)
        // Height = width x text aspect. Bounds of 4000 x 1000 at width 400 give a height of 100.
        size.height = size.width * bounds.height / bounds.width
        // The bounds are released. The element keeps its own permanent rect.
        bounds.recycle()
        return listOf(TextDesignElement(text, MultiRect.permanent(0f, 0f, size.width, size.height), attributes.font))
    }
}
