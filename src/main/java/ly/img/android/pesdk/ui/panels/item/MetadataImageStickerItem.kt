package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import ly.img.android.pesdk.backend.decoder.ImageSource

open class MetadataImageStickerItem : ImageStickerItem {

    /**
     * The dialog class shown for this sticker, stored in the parcel as a Serializable.
     */
    val fragmentClass: Class<out DialogFragment>

    /**
     * The Constructor for a [MetadataImageStickerItem].
     *
     * @param id this identifier is used for the [MetadataImageStickerItem]
     * @param fragmentClass this class will be instantiate for display the category content
     * @param name this text will be displayed to the user.
     * @param thumbnail this is the drawable displayed to the user.
     */
    constructor(
        id: String,
        fragmentClass: Class<out DialogFragment>,
        name: String,
        thumbnail: ImageSource?
    ) : super(id, name, thumbnail) {
        this.fragmentClass = fragmentClass
    }

    /**
     * The Constructor for a [MetadataImageStickerItem].
     *
     * @param id this identifier is used for the [MetadataImageStickerItem]
     * @param fragmentClass this class will be instantiate for display the category content
     * @param name this text resource will be displayed to the user.
     * @param thumbnail this is the drawable displayed to the user.
     */
    constructor(
        id: String,
        fragmentClass: Class<out DialogFragment>,
        @StringRes
        name: Int,
        thumbnail: ImageSource?
    ) : super(id, name, thumbnail) {
        this.fragmentClass = fragmentClass
    }

    /**
     * Parcel constructor
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : super(parcel) {
        // Read after the sticker fields of the base class, mirroring writeToParcel; the cast is
        // unchecked.
        fragmentClass = parcel.readSerializable() as Class<out DialogFragment>
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must stay after super.writeToParcel so the read order in the parcel constructor still
        // matches.
        dest.writeSerializable(fragmentClass)
    }

    companion object {
        @JvmField
        val CREATOR = creator { MetadataImageStickerItem(it) }
    }
}
