/*
 * Equal-width variant that uses only the Ultra font, has no background unless one is assigned, and
 * removes the 0.1 insets set by the parent's init.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground

open class TextDesignEqualWidthFat : TextDesignEqualWidth {
    /**
     * A plain stored property replaces the parent's pseudo-random getter, so background stays null
     * until something is assigned.
     */
    override var background: TextDesignBackground? = null

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(parcel: Parcel) : super(parcel) {
        // Runs after the parent's init has set every inset to 0.1, so this zeroing takes effect.
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    constructor(
            identifier: String,
            fonts: List<String>
    ) : super(identifier, fonts) {
        // The no-argument constructor delegates here, so it also ends up with zero insets.
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    companion object {
        const val ID = "imgly_text_design_equal_width_fat"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_ultra"
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignEqualWidthFat> {
            override fun createFromParcel(source: Parcel): TextDesignEqualWidthFat {
                return TextDesignEqualWidthFat(source)
            }

            override fun newArray(size: Int): Array<TextDesignEqualWidthFat?> {
                return arrayOfNulls(size)
            }
        }
    }
}
