/*
 * Rebuilds themes from raw nested maps, replacing all previous entries. Each entry is converted
 * through one shared ConfigLoader.ObjectReader for Theme, and the declared reflection exceptions
 * are not caught here.
 */
package ly.img.android.sdk.config

class Custom {
    var themes: MutableMap<String, Theme> = mutableMapOf()

    companion object {
        internal val reader = ConfigLoader.ObjectReader(Theme::class.java)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun parseRaw(values: Map<String, Map<String, Any>>) {
        themes.clear()
        for ((name, themeRaw) in values) {
            themes[name] = reader.readObjectMap(themeRaw)
        }
    }
}
