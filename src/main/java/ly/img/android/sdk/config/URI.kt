package ly.img.android.sdk.config

import android.net.Uri

/**
 * A URI, or the name of a drawable or raw resource of the app.
 */
open class URI {
    /**
     * Reading it before parseRaw throws UninitializedPropertyAccessException.
     */
    lateinit var uri: Uri

    fun parseRaw(value: String) {
        uri = ConfigLoader.parseUri(value)
    }
}
