package ly.img.android.pesdk.ui.sticker.custom

import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * Represents an object that is informed when a custom sticker is selected.
 *
 */
interface CustomStickerSelectedListener {
    /**
     * Callback for selected custom sticker from sticker panel.
     * Use this method to work with the selected sticker **outside** of the sticker panel.
     *
     * @param sticker: The [ImageSource] sticker that the user has selected.
     */
    fun onStickerSelected(sticker: ImageSource)
}
