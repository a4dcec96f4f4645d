/*
 * A text-design option whose thumbnail is built by tinting a fill drawable with the current color
 * over a background drawable. It is not selectable and reports its thumbnail as not static.
 * setColor changes the color that later thumbnail requests use. The color is written to the parcel
 * after the superclass data and read back in the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.text_design.R
import ly.img.android.pesdk.utils.ColorFillSource

class TextDesignColorOptionItem : OptionItem {
    override fun getThumbnailBitmap(): Bitmap = getThumbnailBitmap(1)

    override fun isSelectable(): Boolean = false
    override fun hasStaticThumbnail(): Boolean = false

    /**
     * Pairs the background and fill drawables so that getColoredBitmap can tint the fill with any
     * color.
     */
    private val colorFillSource = ColorFillSource(
            ImageSource.create(R.drawable.imgly_icon_option_selected_text_design_color_bg),
            ImageSource.create(R.drawable.imgly_icon_option_selected_text_design_color_fill)
    )

    /**
     * Always built from the current color, whatever resizeFactor is passed.
     */
    override fun getThumbnailBitmap(resizeFactor: Int): Bitmap =
            colorFillSource.getColoredBitmap(color)

    /**
     * Has no initializer, so each constructor must assign it.
     */
    private var color: Int

    fun setColor(color: Int) {
        this.color = color
    }

    internal constructor(id: Int, color: Int) : super(id, R.string.pesdk_textDesign_button_color) {
        this.color = color
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(this.color)
    }

    constructor(parcel: Parcel) : super(parcel) {
        this.color = parcel.readInt()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignColorOptionItem> = object : Parcelable.Creator<TextDesignColorOptionItem> {
            override fun createFromParcel(source: Parcel): TextDesignColorOptionItem {
                return TextDesignColorOptionItem(source)
            }

            override fun newArray(size: Int): Array<TextDesignColorOptionItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
