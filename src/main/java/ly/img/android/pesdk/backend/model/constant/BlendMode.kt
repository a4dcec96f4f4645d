package ly.img.android.pesdk.backend.model.constant

/**
 * How an overlay's pixels are combined with the image below; [id] is its name in the settings file.
 */
enum class BlendMode(val id: String) {
    /**
     * Ids are lower case and may hold spaces, as in "color burn", so name() can't stand in for id.
     */
    NORMAL("normal"),
    LIGHTEN("lighten"),
    DARKEN("darken"),
    MULTIPLY("multiply"),
    COLOR_BURN("color burn"),
    HARD_LIGHT("hard light"),
    OVERLAY("overlay"),
    SOFT_LIGHT("soft light"),
    SCREEN("screen")
}
