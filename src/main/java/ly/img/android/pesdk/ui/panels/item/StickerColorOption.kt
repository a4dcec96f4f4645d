/*
 * Describes a colour choice among the sticker options. The colour is parceled after the superclass
 * fields, and the thumbnail is built from the colour and reported as not static.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel

/**
 * A colour option of the sticker options panel; its thumbnail shows the colour.
 */
open class StickerColorOption : StickerOption {
    var color: Int

    constructor(id: Int, color: Int) : super(id) {
        this.color = color
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        color = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(color)
    }

    override fun hasStaticThumbnail() = false

    /**
     * The size is ignored: the result is one pixel holding the packed ARGB colour, so 0xFFFF0000
     * gives one opaque red pixel.
     */
    override fun getThumbnailBitmap(size: Int): Bitmap = Bitmap.createBitmap(intArrayOf(color), 1, 1, Bitmap.Config.ARGB_8888)

    companion object {
        @JvmField
        val CREATOR = creator { StickerColorOption(it) }
    }
}
