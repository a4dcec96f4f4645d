package ly.img.android.sdk.config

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
        fun forValue(value: String): StickerAction = values().first { it.name.replace("_", "") == value.uppercase().replace("_", "") }
    }
}
