/*
 * Holds the text design tool's lists as settings that can be parcelled: layouts that start empty,
 * three options, eight quick options and six colours. The layout list is a val, so its items
 * change in place, while the other lists can be swapped whole through their setters. defaultLayout
 * takes the id of the first layout. The state never reports changes, and CREATOR rebuilds it from
 * a parcel.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.TextDesignOptionToolPanel
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextDesignColorOptionItem
import ly.img.android.pesdk.ui.panels.item.TextDesignInvertOption
import ly.img.android.pesdk.ui.panels.item.TextDesignItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * The text design tool's lists: the layouts (their TextDesign assets are registered in the asset
 * config), the options, the quick options and the colours.
 */
open class UiConfigTextDesign @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Starts empty, and the instance can't be replaced from outside; defaultLayout reads the id of
     * its first item.
     */
    val textDesignList: DataSourceIdItemList<TextDesignItem> by ImglySettings.ValueImp(
        DataSourceIdItemList<TextDesignItem>(), DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE,
        true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * Options in this order: duration, layout, then colour; as a var, the whole list may be
     * replaced.
     */
    var optionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(OptionItem(TextDesignOptionToolPanel.OPTION_DURATION, R.string.pesdk_text_button_duration,
                ImageSource.create(R.drawable.imgly_icon_option_sprite_duration)))
            add(OptionItem(TextDesignOptionToolPanel.OPTION_LAYOUT, R.string.pesdk_textDesign_button_layout,
                ImageSource.create(R.drawable.imgly_icon_tool_text)))
            // The colour option starts at white, the same value as defaultTextColor and the first
            // entry of colorList.
            add(TextDesignColorOptionItem(TextDesignOptionToolPanel.OPTION_COLOR, Color.WHITE))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * The two SpaceFillItem entries split the quick options into three groups: add and delete,
     * then invert and bring to front, then undo and redo.
     */
    var quickOptionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(QuickOptionItem(TextDesignOptionToolPanel.OPTION_ADD, R.string.pesdk_textDesign_button_add, ImageSource.create(R.drawable.imgly_icon_add)))
            add(QuickOptionItem(TextDesignOptionToolPanel.OPTION_DELETE, R.string.pesdk_textDesign_button_delete, ImageSource.create(R.drawable.imgly_icon_delete)))
            add(SpaceFillItem(1))
            add(TextDesignInvertOption(TextDesignOptionToolPanel.OPTION_INVERT, R.string.pesdk_textDesign_button_invert,
                ImageSource.create(R.drawable.imgly_icon_option_text_design_invert)))
            add(ToggleOption(TextDesignOptionToolPanel.OPTION_TO_FRONT, R.string.pesdk_textDesign_button_bringToFront,
                ImageSource.create(R.drawable.imgly_icon_to_front)))
            add(SpaceFillItem(1))
            add(HistoryOption(TextDesignOptionToolPanel.OPTION_UNDO, R.drawable.imgly_icon_undo, false))
            add(HistoryOption(TextDesignOptionToolPanel.OPTION_REDO, R.drawable.imgly_icon_redo, false))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * Six colour choices, white first, each pairing a title string with its colour asset.
     */
    var colorList: DataSourceArrayList<ColorItem> by ImglySettings.ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorItem(R.string.pesdk_common_title_whiteColor, ColorAsset(Color.WHITE)))
            add(ColorItem(R.string.pesdk_common_title_blackColor, ColorAsset(Color.BLACK)))
            add(ColorItem(R.string.pesdk_common_title_redColor, ColorAsset(0xFFE75050.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blueColor, ColorAsset(0xFF6686FF.toInt())))
            add(ColorItem(R.string.pesdk_common_title_yellowColor, ColorAsset(0xFFFFF763.toInt())))
            add(ColorItem(R.string.pesdk_common_title_greenColor, ColorAsset(0xFF9CEF96.toInt())))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )

    /** The layout of a new text design: the first of the list. */
    open val defaultLayout: String
        get() = textDesignList.firstOrNull()?.id ?: ""

    /**
     * Open, so a subclass can return another start colour without touching colorList.
     */
    open val defaultTextColor: Int = Color.WHITE

    /**
     * Reports no changes whatever the lists hold, even after items are added to textDesignList.
     */
    override fun hasChanges(): Boolean = false

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigTextDesign> {
            // Rebuilds the state through the constructor that takes the parcel.
            override fun createFromParcel(source: Parcel) = UiConfigTextDesign(source)
            // Gives an array of the requested size with every slot null, as Parcelable.Creator
            // expects.
            override fun newArray(size: Int) = arrayOfNulls<UiConfigTextDesign>(size)
        }
    }
}
