package ly.img.android.sdk.config

import java.io.IOException

/**
 * The options of a selected sticker; "removebackground" names [REMOVE_BACKGROUND].
 */
enum class StickerAction {
    STRAIGHTEN,
    BRIGHTNESS,
    SATURATION,
    CONTRAST,
    OPACITY,
    COLOR,
    REPLACE,
    REMOVE_BACKGROUND,
    DURATION;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<StickerAction>(value)
    }
}
