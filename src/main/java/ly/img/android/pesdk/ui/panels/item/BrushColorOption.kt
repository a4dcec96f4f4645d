/*
 * Supplies a brush menu option whose thumbnail is tinted with the current color instead of showing
 * a fixed icon. The color comes from the constructor, the parcel or setColor, and each thumbnail
 * request renders it through a background and fill drawable pair.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.brush.R as BrushR
import ly.img.android.pesdk.utils.ColorFillSource

/**
 * This option shows a icon for picking the color for brush tools
 */
@Suppress("CanBeParameter")
class BrushColorOption : BrushOption {

    /**
     * Constructor
     */
    constructor(id: Int, color: Int) : super(id, BrushR.string.pesdk_brush_button_color) {
        this.color = color
    }

    /**
     * Parcel constructor
     */
    constructor(parcel: Parcel) : super(parcel) {
        // Read after the superclass fields, which matches the order in which writeToParcel writes
        // them.
        color = parcel.readInt()
    }

    private var color = 0

    fun setColor(color: Int) {
        this.color = color
    }

    private val colorFillSource = ColorFillSource(
        ImageSource.create(R.drawable.imgly_icon_option_selected_brush_color_bg),
        ImageSource.create(R.drawable.imgly_icon_option_selected_brush_color_fill)
    )

    /**
     * The index is ignored, so the bitmap depends only on the stored color, and a later setColor
     * call changes the next result.
     */
    override fun getThumbnailBitmap(index: Int): Bitmap {
        return colorFillSource.getColoredBitmap(
            this.color
        )
    }

    override fun getThumbnailBitmap(): Bitmap {
        return getThumbnailBitmap(1)
    }

    /**
     * Reports a non-static thumbnail because the image changes whenever the color changes.
     */
    override fun hasStaticThumbnail() = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(color)
    }

    override fun isSelectable() = false

    companion object {
        @JvmField
        val CREATOR = creator<BrushColorOption> { BrushColorOption(it) }
    }
}
