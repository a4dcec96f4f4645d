/*
 * A sticker category entry that opens GiphyStickerFragment under the fixed ID. If a thumbnail
 * source is set, that source is the thumbnail. Otherwise the item measures the luminance of the
 * app background color and shows the light Giphy icon on a dark background and the dark icon on a
 * light one.
 */
package ly.img.android.pesdk.giphy.panels.items

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.res.ResourcesCompat
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.giphy.feed.GiphyStickerFragment
import ly.img.android.pesdk.ui.giphy_sticker.R
import ly.img.android.pesdk.ui.panels.item.CustomStickerCategoryItem
import kotlin.math.roundToInt

class GiphyStickerCategoryItem : CustomStickerCategoryItem {

    private var lightIcon: ImageSource = ImageSource.create(R.drawable.imgly_giphy_icon_light)
    private var darkIcon: ImageSource = ImageSource.create(R.drawable.imgly_giphy_icon_dark)

    constructor(parcel: Parcel) : super(parcel)

    @JvmOverloads
    constructor(name: String = "giphy",
                thumbnailIcon: ImageSource? = null)
            : super(ID, GiphyStickerFragment::class.java, name, thumbnailIcon)

    @JvmOverloads
    constructor(nameId: Int, thumbnailIcon: ImageSource? = null)
            : super(ID, GiphyStickerFragment::class.java, nameId, thumbnailIcon)

    private fun isDarkTheme(colour: Int): Boolean {
        // Rec. 709 luma of the color, scaled to 0..1, and below 0.5 counts as dark. Mid grey
        // 128,128,128 gives 128/255 ≈ 0.502, so it is not dark, while black gives 0.
        var darkness = ((0.2126f * Color.red(colour) + 0.7152f * Color.green(colour) + 0.0722f * Color.blue(colour)).roundToInt()).toFloat() / 255

        return (darkness < 0.5)
    }

    override fun getThumbnailBitmap(): Bitmap? {
        return getThumbnailBitmap(1)
    }

    override fun getThumbnailBitmap(resize: Int): Bitmap? {
        // A thumbnail source set on the item wins, and its bitmap is returned whatever resize is.
        thumbnailSource?.let {
            return it.bitmap
        }

        // The color is resolved against the app context's theme, so a theme override of this color
        // changes which icon is shown.
        val iconBackgroundColor = ResourcesCompat.getColor(ImageSource.getResources(), ly.img.android.pesdk.ui.R.color.imgly_background_color, PESDK.getAppContext().theme)
        if(isDarkTheme(iconBackgroundColor)) {
            return lightIcon.getBitmap(resize, resize, false)
        }

        return darkIcon.getBitmap(resize, resize, false)
    }

    override fun hasStaticThumbnail() = false

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GiphyStickerCategoryItem> {
            override fun createFromParcel(parcel: Parcel) = GiphyStickerCategoryItem(parcel)
            override fun newArray(size: Int): Array<GiphyStickerCategoryItem?> = arrayOfNulls(size)
        }

        const val ID = "imgly_sticker_category_giphy"
    }
}
