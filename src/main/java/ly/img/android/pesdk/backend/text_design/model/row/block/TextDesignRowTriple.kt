/*
 * Lays out words as three text rows in two columns, two stacked in one column and one alone in the
 * other, with orientation choosing which side holds the pair. calculateLayoutElements measures
 * each joined chunk at a reference height, passes the pair to fitTwoInHeight and that result plus
 * the third chunk to fitTwoInWidth, then builds one rectangle per row. It also sets size.height,
 * so read that only after calling it.
 */
package ly.img.android.pesdk.backend.text_design.model.row.block

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

class TextDesignRowTriple(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    var orientation: Orientation = Orientation.left
) : TextDesignRow(words, width, attributes) {

    companion object {
        /**
         * Reference height at which every chunk is measured before the fit helpers rescale the
         * results.
         */
        const val DUMMY_ROW_HEIGHT = 1000f
        const val NUMBER_OF_ROWS = 3

        /**
         * With 0.05, the stacked pair is fitted into 950 of the 1000 reference height, and the row
         * gap and total height add 5% of the single row's fitted height.
         */
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_ROWS = 0.05f
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_COLUMNS = 0.02f
    }

    enum class Orientation {
        right, left
    }

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        // An empty word list yields no elements and leaves size.height untouched.
        if (words.size <= 0) {
            return mutableListOf()
        }

        val content = words.joined(NUMBER_OF_ROWS)
        val rowData = when (orientation) {
            Orientation.left -> arrayOf(content[0], content[1], content[2])
            // For right, chunk 0 moves to the single column while chunks 1 and 2 form the stacked
            // pair.
            Orientation.right -> arrayOf(content[1], content[2], content[0])
        }

        val font: DrawableFont = DrawableFont(attributes.font)
        val bounds = rowData.map { text ->
            font.boundsOf(text, DUMMY_ROW_HEIGHT)
        }.toTypedArray()

        val scaleMatrix = TextDesignUtils.fitTwoInHeight(
            DUMMY_ROW_HEIGHT - (DUMMY_ROW_HEIGHT * RELATIVE_OFFSET_BETWEEN_ROWS),
            bounds[0].width, bounds[0].height,
            bounds[1].width, bounds[1].height
        )
        val scaleMatrix2 = TextDesignUtils.fitTwoInWidth(
            size.width - (size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS),
            scaleMatrix[0], DUMMY_ROW_HEIGHT, bounds[2].width, bounds[2].height
        )

        // Rescales the stacked pair so its width matches the width fitTwoInWidth assigned it; for
        // example, 400 from the height fit and 500 here give a scale of 1.25 for all four entries.
        val scale = scaleMatrix2[0] / scaleMatrix[0]
        scaleMatrix.forEachIndexed { index, _ ->
            scaleMatrix[index] *= scale
        }

        // The first two rows are stacked in one column, the third row fills the other column.
        val stackedColumnOffset: Float
        val singleColumnOffset: Float
        // With size.width 1000 the column gap is 20, so in left orientation a stacked width of 500
        // puts the single row at 520.
        when (orientation) {
            Orientation.left -> {
                singleColumnOffset = scaleMatrix2[0] + size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS
                stackedColumnOffset = 0f
            }
            Orientation.right -> {
                stackedColumnOffset = scaleMatrix2[2] + size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS
                singleColumnOffset = 0f
            }
        }

        val row1 = MultiRect.obtain()
        row1.left = stackedColumnOffset
        row1.top = 0f
        row1.right = row1.left + scaleMatrix[0]
        row1.bottom = row1.top + scaleMatrix[1]

        val row2 = MultiRect.obtain()
        row2.left = stackedColumnOffset
        row2.top = scaleMatrix[1] + scaleMatrix2[1] * RELATIVE_OFFSET_BETWEEN_ROWS
        row2.right = row2.left + scaleMatrix[2]
        row2.bottom = row2.top + scaleMatrix[3]

        val row3 = MultiRect.obtain()
        row3.left = singleColumnOffset
        row3.top = 0f
        row3.right = row3.left + scaleMatrix2[2]
        row3.bottom = row3.top + scaleMatrix2[3]

        val rects = arrayOf(row1, row2, row3)

        size.height = scaleMatrix2[1] + scaleMatrix2[1] * RELATIVE_OFFSET_BETWEEN_ROWS

        return (0 until NUMBER_OF_ROWS).map { index ->
            TextDesignElement(rowData[index], rects[index], attributes.font)
        }.toMutableList()
    }
}
