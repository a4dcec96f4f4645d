/*
 * An option item of the sticker options panel built from an integer id, from which the companion
 * derives both its label and its icon. The id constants are the values the options panel switches
 * and filters on. The parcel constructor and CREATOR restore an item through OptionItem's parcel
 * handling. Items are not selectable, so a tap acts like a button press.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.sticker.R as StickerR

/**
 * An option of the sticker options panel; its id picks its label and icon.
 */
open class StickerOption : OptionItem {

    /**
     * nameRes throws for any id it does not know, such as 0 or 4, so only the listed ids can build
     * an item; iconRes never fails.
     */
    constructor(id: Int) : super(id, nameRes(id), ImageSource.create(iconRes(id)))

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout() = R.layout.imgly_list_item_option

    override fun isSelectable() = false

    companion object {
        const val OPTION_TINT_COLOR = 1
        const val OPTION_INK_COLOR = 2
        const val OPTION_FLIP_H = 3
        const val OPTION_STRAIGHTEN = 5
        const val OPTION_TO_FRONT = 6
        const val OPTION_DELETE = 7
        const val OPTION_REDO = 8
        const val OPTION_UNDO = 9
        /**
         * CONTRAST to OPACITY are consecutive because the options panel filters them as the range
         * 10 to 13.
         */
        const val OPTION_CONTRAST = 10
        const val OPTION_SATURATION = 11
        const val OPTION_BRIGHTNESS = 12
        const val OPTION_OPACITY = 13
        const val OPTION_REPLACE = 14
        const val OPTION_REMOVE_BG = 15
        const val OPTION_DURATION = 16

        /**
         * JvmStatic lets Java call this on the class; labels come from either the sticker module's
         * or the ui module's string resources.
         */
        @JvmStatic
        fun nameRes(id: Int) = when (id) {
            OPTION_TINT_COLOR -> StickerR.string.pesdk_sticker_button_color
            OPTION_INK_COLOR -> StickerR.string.pesdk_sticker_button_ink
            OPTION_FLIP_H -> StickerR.string.pesdk_sticker_button_flipH
            OPTION_STRAIGHTEN -> R.string.pesdk_text_button_straighten
            OPTION_TO_FRONT -> StickerR.string.pesdk_sticker_button_bringToFront
            OPTION_DELETE -> StickerR.string.pesdk_sticker_button_delete
            OPTION_REDO -> R.string.pesdk_common_button_redo
            OPTION_UNDO -> R.string.pesdk_common_button_undo
            OPTION_BRIGHTNESS -> StickerR.string.pesdk_sticker_button_brightness
            OPTION_SATURATION -> StickerR.string.pesdk_sticker_button_saturation
            OPTION_CONTRAST -> StickerR.string.pesdk_sticker_button_contrast
            OPTION_OPACITY -> StickerR.string.pesdk_sticker_button_opacity
            OPTION_REPLACE -> StickerR.string.pesdk_sticker_button_replace
            OPTION_REMOVE_BG -> StickerR.string.pesdk_sticker_button_remove_bg
            OPTION_DURATION -> R.string.pesdk_text_button_duration
            else -> throw RuntimeException("No sticker option $id")
        }

        /**
         * Replace and duration have their own icons; every other id gets the generic edit icon.
         */
        private fun iconRes(id: Int) = when (id) {
            OPTION_REPLACE -> R.drawable.imgly_icon_tool_sticker
            OPTION_DURATION -> R.drawable.imgly_icon_option_sprite_duration
            else -> R.drawable.imgly_icon_edit
        }

        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable lookup
         * finds it.
         */
        @JvmField
        val CREATOR = creator { StickerOption(it) }
    }
}
