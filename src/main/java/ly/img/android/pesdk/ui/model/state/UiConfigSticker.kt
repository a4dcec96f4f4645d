/*
 * Holds the sticker tool's UI configuration as parcelable settings: the sticker category list, the
 * options in the tool's menu, the quick option bar and the colors offered for colorable stickers.
 * Each list is an ImglySettings.ValueImp delegated property seeded with defaults, and onCreate
 * then prunes the menu according to the running product. Callers replace lists through the
 * setStickerLists and setStickerColorList overloads, look categories up by id with getStickerList,
 * and grow the personal category with addToPersonalStickerList. Instances are rebuilt from a
 * Parcel through CREATOR, which hands the parcel to the constructor and on to ImglySettings.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.StateEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.StickerOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.sticker.R as StickerResourceIds
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This is the core state class of the Configuration of the Sticker SDK
 */
open class UiConfigSticker(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Has no constants, so this settings class declares no events of its own.
     */
    @StateEvents
    enum class Event

    /**
     * Private backing store, starting empty; the read-only stickerLists getter exposes this same
     * object, so callers can change its contents but cannot swap in another list.
     */
    private var stickerListsValue: DataSourceIdItemList<AbstractIdItem> by ImglySettings.ValueImp(
            DataSourceIdItemList<AbstractIdItem>(),
            DataSourceIdItemList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(),
            null, null, null, null, null
    )

    /**
     * Menu options in display order; the entry with id 16 is seeded for every product and only
     * survives onCreate when the product is VESDK.
     */
    var optionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                add(StickerOption(16))
                add(StickerOption(14))
                add(StickerOption(13))
                // Unlike the plain StickerOption entries, this one names its own label and icon.
                add(ActivatableOption(
                        15,
                        StickerResourceIds.string.pesdk_sticker_button_remove_bg,
                        R.drawable.imgly_icon_option_bgremoval
                ))
                // Both color options start with a transparent color value.
                add(StickerColorOption(2, Color.TRANSPARENT))
                add(StickerColorOption(1, Color.TRANSPARENT))
                add(StickerOption(12))
                add(StickerOption(10))
                add(StickerOption(11))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(),
            null, null, null, null, null
    )

    /**
     * The two SpaceFillItem entries split the bar into three groups: add and delete, flip and
     * bring-to-front, then undo and redo.
     */
    var quickOptionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                add(QuickOptionItem(0,
                        StickerResourceIds.string.pesdk_sticker_button_add,
                        ImageSource.create(R.drawable.imgly_icon_add)
                ))
                add(QuickOptionItem(7,
                        StickerResourceIds.string.pesdk_sticker_button_delete,
                        ImageSource.create(R.drawable.imgly_icon_delete)
                ))
                add(SpaceFillItem(1))
                add(QuickOptionItem(3,
                        StickerResourceIds.string.pesdk_sticker_button_flipH,
                        ImageSource.create(R.drawable.imgly_icon_horizontal_flip)
                ))
                add(ToggleOption(6,
                        StickerResourceIds.string.pesdk_sticker_button_bringToFront,
                        ImageSource.create(R.drawable.imgly_icon_to_front)
                ))
                add(SpaceFillItem(1))
                add(HistoryOption(9, R.drawable.imgly_icon_undo, false))
                add(HistoryOption(8, R.drawable.imgly_icon_redo, false))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(),
            null, null, null, null, null
    )

    /**
     * The sticker color list to use on a colored sticker
     */
    var stickerColorList: DataSourceArrayList<ColorItem> by ImglySettings.ValueImp(
            DataSourceArrayList<ColorItem>().apply {
                // Added first, so the pipette sits at index 0 ahead of every fixed color.
                add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))

                add(ColorItem(
                        R.string.pesdk_common_title_transparentColor,
                        ColorAsset(Color.TRANSPARENT)
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_whiteColor,
                        ColorAsset(Color.WHITE)
                ))

                add(ColorItem(
                        R.string.pesdk_common_title_grayColor,
                        ColorAsset(0xff7d7d7d.toInt())
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_blackColor,
                        ColorAsset(Color.BLACK)
                ))

                add(ColorItem(
                        R.string.pesdk_common_title_lightBlueColor,
                        ColorAsset(0xff66CCFF.toInt())
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_blueColor,
                        ColorAsset(0xff6686FF.toInt())
                ))

                add(ColorItem(
                        R.string.pesdk_common_title_purpleColor,
                        ColorAsset(0xff8666FF.toInt())
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_orchidColor,
                        ColorAsset(0xffBD67E3.toInt())
                ))

                add(ColorItem(
                        R.string.pesdk_common_title_pinkColor,
                        ColorAsset(0xffFF65CB.toInt())
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_redColor,
                        ColorAsset(0xffE75050.toInt())
                ))

                add(ColorItem(
                        R.string.pesdk_common_title_orangeColor,
                        ColorAsset(0xFFF28855.toInt())
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_goldColor,
                        ColorAsset(0xFFFECC66.toInt())
                ))

                add(ColorItem(
                        R.string.pesdk_common_title_yellowColor,
                        ColorAsset(0xFFFFF763.toInt())
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_oliveColor,
                        ColorAsset(0xFFCBFF65.toInt())
                ))

                add(ColorItem(
                        R.string.pesdk_common_title_greenColor,
                        ColorAsset(0xFF9CEF96.toInt())
                ))
                add(ColorItem(
                        R.string.pesdk_common_title_aquamarinColor,
                        ColorAsset(0xFF54FFEA.toInt())
                ))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(),
            null, null, null, null, null
    )
        /**
         * Outside code cannot assign a new list here; setStickerColorList instead passes the new
         * items to the existing list's set method.
         */
        private set


    /**
     * super.onCreate runs before the pruning so the base setup is complete first; removeAll drops
     * every entry with id 16, duplicates included, and leaves the seeded list untouched for VESDK.
     */
    override fun onCreate() {
        super.onCreate()
        if (product != IMGLYProduct.VESDK) {
            optionList.removeAll { it.id == 16 }
        }
    }

    /**
     * Hands the given list to the existing list's set method, so listeners on that same list
     * object keep working.
     */
    fun setStickerLists(stickerLists: List<AbstractIdItem>) {
        this.stickerLists.set(stickerLists)
    }

    /**
     * Copies the vararg array into a List with the spread operator, then defers to the same set
     * call as the List overload.
     */
    fun setStickerColorList(vararg stickerColorList: ColorItem) {
        this.stickerColorList.set(listOf(*stickerColorList))
    }

    fun setStickerLists(vararg stickerLists: AbstractIdItem) {
        this.stickerLists.set(listOf(*stickerLists))
    }

    fun setStickerColorList(stickerColorList: List<ColorItem>) {
        this.stickerColorList.set(stickerColorList)
    }

    /**
     * Defers entirely to ImglySettings; the result is typed Any, so callers must cast it back.
     */
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Delegates to findById on stickerLists; the nullable result is what addToPersonalStickerList
     * treats as "no personal category yet".
     */
    fun getStickerList(listId: String?): AbstractIdItem? {
        return stickerLists.findById(listId)
    }

    val stickerLists: DataSourceIdItemList<AbstractIdItem>
        get() = stickerListsValue

    /**
     * Appends a sticker to the personal category by building a new StickerCategoryItem rather than
     * mutating the old one. The safe cast means an entry with the personal id that is not a
     * StickerCategoryItem counts as absent.
     */
    fun addToPersonalStickerList(imageStickerItem: ImageStickerItem){
        val oldStickerCategoryItem = getStickerList(PERSONAL_STICKER_CATEGORY_ID) as? StickerCategoryItem

        // Copies the old stickers, so the previous category object keeps its own list unchanged;
        // the new sticker always goes last.
        val stickersList =
                if (oldStickerCategoryItem == null) ArrayList(1)
                else ArrayList(oldStickerCategoryItem.stickerList)

        stickersList.add(imageStickerItem)
        // With an existing category this finds its position. Without one it finds the first entry
        // that is not a PersonalStickerAddItem, so the new category lands just after any leading
        // add items.
        val oldStickerCategoryItemIndex = stickerLists.indexOfFirst {
            it !is PersonalStickerAddItem && (it.id == PERSONAL_STICKER_CATEGORY_ID || oldStickerCategoryItem == null)
        }

        // The category thumbnail is taken from the sticker just added, so the category icon
        // follows the latest personal sticker.
        val newStickerCategoryItem = StickerCategoryItem(
                PERSONAL_STICKER_CATEGORY_ID,
                StickerResourceIds.string.pesdk_sticker_category_name_custom,
                imageStickerItem.thumbnailSource,
                stickersList
        )
        // Example: [AddItem, CatA] with no personal category gives index 1 and becomes [AddItem,
        // Personal, CatA]. [AddItem] alone gives -1, so the category is appended. An existing
        // personal category at index 2 is replaced in place at index 2.
        when {
            oldStickerCategoryItemIndex <= -1 -> stickerLists.add(newStickerCategoryItem)
            oldStickerCategoryItem == null -> stickerLists.add(oldStickerCategoryItemIndex, newStickerCategoryItem)
            else -> stickerLists[oldStickerCategoryItemIndex] = newStickerCategoryItem
        }
    }

    /**
     * Always reports no changes, however the lists have been edited.
     */
    override fun hasChanges(): Boolean = false

    companion object {
        /**
         * The ID from the personal sticker category placeholder
         */
        const val PERSONAL_STICKER_CATEGORY_ID = "imgly_sticker_category_personal"

        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * mechanism looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSticker> = object : Parcelable.Creator<UiConfigSticker> {
            override fun createFromParcel(source: Parcel): UiConfigSticker {
                return UiConfigSticker(source)
            }

            // Returns an array of nulls that the caller fills in.
            override fun newArray(size: Int): Array<UiConfigSticker?> {
                return arrayOfNulls(size)
            }
        }
    }
}
