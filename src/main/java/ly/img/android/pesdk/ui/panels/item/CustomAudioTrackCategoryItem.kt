package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.custom.CustomAudioFragment

/**
 * A option item for a custom audio categories.
 */
open class CustomAudioTrackCategoryItem : AbstractIdItem {

    /**
     * The class is written to the parcel as a Serializable and instantiated later to show the
     * category, so it needs a constructor that can be called without arguments.
     */
    val fragmentClass: Class<out CustomAudioFragment>

    /**
     * The Constructor for a [CustomAudioTrackCategoryItem].
     *
     * @param id the category identifier
     * @param fragmentClass this class will be instantiate for display the category content
     * @param name this text will be displayed to the user.
     * @param thumbnail this is the drawable displayed to the user.
     */
    @JvmOverloads
    constructor(
        id: String,
        fragmentClass: Class<out CustomAudioFragment>,
        name: String,
        thumbnail: ImageSource? =
            ImageSource.create(R.drawable.imgly_icon_audio_category)
    ) : super(id, name, thumbnail) {
        this.fragmentClass = fragmentClass
    }

    /**
     * The Constructor for a [CustomAudioTrackCategoryItem].
     *
     * @param id the category identifier
     * @param fragmentClass this class will be instantiate for display the category content
     * @param name this text resource will be displayed to the user.
     * @param thumbnail this is the drawable displayed to the user.
     */
    @JvmOverloads
    constructor(
        id: String,
        fragmentClass: Class<out CustomAudioFragment>,
        @StringRes
        name: Int,
        thumbnail: ImageSource? =
            ImageSource.create(R.drawable.imgly_icon_audio_category)
    ) : super(id, name, thumbnail) {
        this.fragmentClass = fragmentClass
    }


    /**
     * Parcel constructor
     */
    @Suppress("UNCHECKED_CAST")
    protected constructor(parcel: Parcel) : super(parcel) {
        // Reads the fragment class written last by writeToParcel, so the order must match the
        // fields of the base class followed by this class.
        fragmentClass = parcel.readSerializable() as Class<out CustomAudioFragment>
    }

    override fun getLayout() = R.layout.imgly_list_item_audio_category_icon

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must stay the last write so it matches the read order in the parcel constructor.
        dest.writeSerializable(fragmentClass)
    }

    /**
     * Categories can always be selected, which opens their fragment.
     */
    override fun isSelectable() = true

    companion object {
        @JvmField
        val CREATOR =
            creator { CustomAudioTrackCategoryItem(it) }
    }
}
