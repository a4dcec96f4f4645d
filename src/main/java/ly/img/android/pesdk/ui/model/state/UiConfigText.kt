/*
 * Holds the settings for the text-editing screens: the main and quick option lists, the font list,
 * the text and background color palettes, and the default color, font and alignment. Each property
 * is stored through an ImglySettings.ValueImp delegate, and the parcel constructor hands the
 * parcel to ImglySettings. A callback on fontList refills fontPreviewList after every add, remove,
 * change or invalidation, so the two lists stay in the same order. The default getters use a
 * stored value if there is one; otherwise they take it from the matching list, store it and return
 * it, and they throw if that list is empty. onCreate removes the option with id 13 unless the
 * product is VESDK.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R as ResourceIds
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption
import ly.img.android.pesdk.ui.panels.item.TextStickerQuickOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

open class UiConfigText : ImglySettings {

    @JvmOverloads constructor(parcel: Parcel? = null) : super(parcel)

    /**
     * The main option list
     */

    var optionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            // Id 13 is removed again in onCreate for every product except VESDK.
            add(TextStickerOption(13))
            add(TextStickerOption(2))

            add(TextStickerColorOption(3, 0))
            add(TextStickerColorOption(4, 0))

            // Starts at CENTER, the same value that defaultTextAlignmentValue holds until it is
            // set.
            add(TextStickerAlignOption(5, Paint.Align.CENTER))
        }
    )

    /**
     * The quick option list.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(TextStickerQuickOption(0))
            add(TextStickerQuickOption(9))
            // The two SpaceFillItem entries separate ids 0 and 9, the front toggle 8, and the
            // undo/redo pair 11 and 12.
            add(SpaceFillItem(1))
            add(
                ToggleOption(
                    8,
                    R.string.pesdk_text_button_bringToFront,
                    ResourceIds.drawable.imgly_icon_to_front
                )
            )
            add(SpaceFillItem(1))
            add(HistoryOption(11, ResourceIds.drawable.imgly_icon_undo, false))
            add(HistoryOption(12, ResourceIds.drawable.imgly_icon_redo, false))
        }
    )

    /**
     * The font list
     */
    var fontList: DataSourceIdItemList<FontItem> by ImglySettings.ValueImp(
        DataSourceIdItemList<FontItem>().apply {
            // Rebuilds the font preview list whenever the font list changes.
            addCallback(object : DataSourceArrayList.Callback {
                // The before-removal hooks do nothing; the preview list is rebuilt only after a
                // change has been applied.
                override fun beforeListItemsRemoved(data: List<*>, toPosition: Int, count: Int) {
                }

                override fun beforeListItemRemoved(data: List<*>, toPosition: Int) {
                }

                // Each handler clears fontPreviewList and rebuilds it from the whole data list, so
                // the work grows with the list size on every change. For example, adding one font
                // to a list of four rebuilds all five previews.
                override fun listInvalid(data: List<*>) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }

                override fun listItemChanged(data: List<*>, position: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }

                override fun listItemsAdded(data: List<*>, position: Int, count: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }

                override fun listItemsRemoved(data: List<*>, position: Int, count: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }

                override fun listItemAdded(data: List<*>, position: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }

                override fun listItemRemoved(data: List<*>, position: Int) {
                    convertToFontPreviewItemList(data, fontPreviewList.apply { clear() })
                }
            })
        }
    )
        /**
         * The setter is private, so the list object is never replaced. The setFontList methods
         * change its contents instead, which keeps the preview callback attached.
         */
        private set

    /**
     * Preview items for the fonts of [fontList], kept in sync with it.
     */
    var fontPreviewList: DataSourceIdItemList<FontPreviewItem> by ImglySettings.ValueImp(
        DataSourceIdItemList()
    )
        /**
         * This list is derived from fontList and is filled only by the fontList callback.
         */
        private set

    /**
     * The text color list.
     */
    var textColorList: DataSourceArrayList<ColorItem> by ImglySettings.ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            // The pipette entry comes first; defaultTextColor skips pipette entries when it picks
            // a default.
            add(
                ColorPipetteItem(ResourceIds.string.pesdk_common_title_pipettableColor)
            )
            // 0xFFFFFFFF is a Long literal, and toInt keeps its low 32 bits, giving -1. White is
            // the first non-pipette entry, so it becomes the default text color unless one is set.
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_whiteColor, ColorAsset(0xFFFFFFFF.toInt()))
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_grayColor, ColorAsset(0xFF7D7D7D.toInt()))
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_blackColor, ColorAsset(0xFF000000.toInt()))
            )
            add(
                ColorItem(
                    ResourceIds.string.pesdk_common_title_lightBlueColor,
                    ColorAsset(0xFF66CCFF.toInt())
                )
            )
            add(
                ColorItem(
                    ResourceIds.string.pesdk_common_title_blueColor,
                    ColorAsset(0xFF6686FF.toInt())
                )
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_purpleColor, ColorAsset(0xFF8666FF.toInt()))
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_orchidColor, ColorAsset(0xFFBD67E3.toInt()))
            )
            add(ColorItem(ResourceIds.string.pesdk_common_title_pinkColor, ColorAsset(0xFFFF65CB.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_redColor, ColorAsset(0xFFE75050.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_orangeColor, ColorAsset(0xFFF28855.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_goldColor, ColorAsset(0xFFFECC66.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_yellowColor, ColorAsset(0xFFFFF763.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_oliveColor, ColorAsset(0xFFCBFF65.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_greenColor, ColorAsset(0xFF9CEF96.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_aquamarinColor, ColorAsset(0xFF54FFEA.toInt())))
        }
    )
        private set

    /**
     * The text background color list.
     */
    var textBackgroundColorList: DataSourceArrayList<ColorItem> by ImglySettings.ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(
                ColorPipetteItem(ResourceIds.string.pesdk_common_title_pipettableColor)
            )
            // This is the first non-pipette entry here, so it becomes the default background color
            // unless one is set.
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_transparentColor, ColorAsset(0x00000000))
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_whiteColor, ColorAsset(0xFFFFFFFF.toInt()))
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_grayColor, ColorAsset(0xFF7D7D7D.toInt()))
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_blackColor, ColorAsset(0xFF000000.toInt()))
            )
            add(
                ColorItem(
                    ResourceIds.string.pesdk_common_title_lightBlueColor,
                    ColorAsset(0xFF66CCFF.toInt())
                )
            )
            add(
                ColorItem(
                    ResourceIds.string.pesdk_common_title_blueColor,
                    ColorAsset(0xFF6686FF.toInt())
                )
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_purpleColor, ColorAsset(0xFF8666FF.toInt()))
            )
            add(
                ColorItem(ResourceIds.string.pesdk_common_title_orchidColor, ColorAsset(0xFFBD67E3.toInt()))
            )
            add(ColorItem(ResourceIds.string.pesdk_common_title_pinkColor, ColorAsset(0xFFFF65CB.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_redColor, ColorAsset(0xFFE75050.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_orangeColor, ColorAsset(0xFFF28855.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_goldColor, ColorAsset(0xFFFECC66.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_yellowColor, ColorAsset(0xFFFFF763.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_oliveColor, ColorAsset(0xFFCBFF65.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_greenColor, ColorAsset(0xFF9CEF96.toInt())))
            add(ColorItem(ResourceIds.string.pesdk_common_title_aquamarinColor, ColorAsset(0xFF54FFEA.toInt())))
        }
    )
        private set

    /**
     * The default selected text color.
     *
     * If none is set, the first non-pipette item of [textColorList] is taken and stored;
     * if the [textColorList] is empty, accessing the default text color throws.
     */
    val defaultTextColor: Int
        get() = defaultTextColorRaw
            ?: if (textColorList.isNotEmpty()) {
                // The loop stops at the first entry that is not a pipette. For [pipette, white,
                // gray], item is the pipette, then white, and the loop breaks on white. If every
                // entry is a pipette, item ends on the last one and its color is used.
                var item: ColorItem? = null
                for (colorItem in textColorList) {
                    item = colorItem
                    if (colorItem !is ColorPipetteItem) break
                }
                // The non-empty check makes sure the loop assigned item. The result is stored, so
                // later reads skip the scan and keep this color even if textColorList changes
                // afterwards.
                item!!.data.color.also { defaultTextColorRaw = it }
            } else {
                // This is reached only when no color was set and the list has no entries.
                throw java.lang.RuntimeException("The UiConfigText.textColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextColor(int color)")
            }

    /**
     * Null means no default has been set or derived yet.
     */
    private var defaultTextColorRaw: Int? by ImglySettings.ValueImp(null)

    /**
     * The default selected background text color.
     */
    @get:JvmName("getDefaultTextBackgroundColor")
    val defaultTextBackgroundColorInt: Int
        get() = defaultTextBackgroundColor
            ?: if (textBackgroundColorList.isNotEmpty()) {
                // This uses the same scan as defaultTextColor: the first non-pipette entry, or the
                // last entry if every entry is a pipette.
                var item: ColorItem? = null
                for (colorItem in textBackgroundColorList) {
                    item = colorItem
                    if (colorItem !is ColorPipetteItem) break
                }
                item!!.data.color.also { defaultTextBackgroundColor = it }
            } else {
                throw java.lang.RuntimeException("The UiConfigText.textBackgroundColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextBackgroundColor(int color)")
            }

    private var defaultTextBackgroundColor: Int? by ImglySettings.ValueImp(null)

    /**
     * apply runs on the nullable id itself, not through a safe call. With an empty fontList, null
     * is stored, the elvis operator is reached and the exception is thrown. Otherwise the first
     * font's id is stored and then reused.
     */
    val defaultFontId: String
        get() = defaultFontIdValue
            ?: fontList.firstOrNull()?.id.apply { defaultFontIdValue = this }
                ?: throw RuntimeException("The UiConfigText.fontList is empty, please provide at minimum one item or set UiConfigText.setDefaultFont(String id)")

    private var defaultFontIdValue: String? by ImglySettings.ValueImp(null)

    /**
     * This has no derived fallback; it returns CENTER until setDefaultTextAlignment is called.
     */
    val defaultTextAlignment: Paint.Align
        get() = defaultTextAlignmentValue

    private var defaultTextAlignmentValue: Paint.Align by ImglySettings.ValueImp(Paint.Align.CENTER)

    /**
     * Returns false whatever values this instance holds.
     */
    override fun hasNonDefaults(): Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    /**
     * This runs after the default lists exist. The removal uses the option id, so it also drops an
     * id-13 item from a list a caller has supplied.
     */
    override fun onCreate() {
        super.onCreate()

        // IMGLYProduct values are compared by reference, which works here because enum constants
        // are singletons.
        if (product !== IMGLYProduct.VESDK) {
            optionList.removeAll { it.id == 13 }
        }
    }

    /**
     * Storing a value here stops the getter from deriving the default from textColorList; each
     * setter returns this so calls can be chained.
     */
    fun setDefaultTextColor(color: Int): UiConfigText {
        defaultTextColorRaw = color
        return this
    }

    /**
     * The id is stored without checking that fontList contains a font with that id.
     */
    fun setDefaultFontId(defaultFont: String): UiConfigText {
        defaultFontIdValue = defaultFont
        return this
    }

    fun setDefaultTextAlignment(defaultAlignment: Paint.Align): UiConfigText {
        defaultTextAlignmentValue = defaultAlignment
        return this
    }

    fun setDefaultTextBackgroundColor(color: Int): UiConfigText {
        defaultTextBackgroundColor = color
        return this
    }

    fun setFontList(vararg fontList: FontItem): UiConfigText {
        // set replaces the contents of the existing list, which fires the callback and rebuilds
        // the previews.
        this.fontList.set(listOf(*fontList))
        return this
    }

    fun setFontList(fontList: List<FontItem>): UiConfigText {
        this.fontList.set(fontList)
        return this
    }

    @SafeVarargs
    fun setFontList(vararg fontLists: List<FontItem>): UiConfigText {
        fontList.clear()
        for (it in fontLists) {
            fontList.addAll(it)
        }
        return this
    }

    /**
     * Override all text background color which can be selected.
     */
    fun setTextBackgroundColorList(vararg textBackgroundColorList: ColorItem): UiConfigText {
        // A background color that was already derived or set keeps its stored value after the list
        // is replaced.
        this.textBackgroundColorList.set(listOf(*textBackgroundColorList))
        return this
    }

    fun setTextBackgroundColorList(textBackgroundColorList: List<ColorItem>): UiConfigText {
        this.textBackgroundColorList.set(textBackgroundColorList)
        return this
    }

    /**
     * Override all text color which can be selected.
     */
    fun setTextColorList(vararg textColorList: ColorItem): UiConfigText {
        // Replacing the palette does not reset a default text color that was already stored.
        this.textColorList.set(listOf(*textColorList))
        return this
    }

    fun setTextColorList(textColorList: List<ColorItem>): UiConfigText {
        this.textColorList.set(textColorList)
        return this
    }

    /**
     * The method appends to previewList and does not clear it, so callers clear it first. Entries
     * that are not FontItem are skipped.
     */
    private fun convertToFontPreviewItemList(
        list: List<*>,
        previewList: DataSourceIdItemList<FontPreviewItem>
    ): DataSourceIdItemList<FontPreviewItem> {
        list.filterIsInstance<FontItem>().forEach {
            previewList.add(FontPreviewItem(it.id, it.name))
        }

        return previewList
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigText> = object : Parcelable.Creator<UiConfigText> {
            override fun createFromParcel(source: Parcel) = UiConfigText(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigText>(size)
        }
    }
}
