package ly.img.android.pesdk.backend.model.constant

/**
 * Where the output file goes.
 */
enum class OutputType {
    /** A temporary file of the app. */
    TEMP,

    /** A Uri the app gave. */
    USER_URI,

    /** A new entry of the device's gallery. */
    GALLERY_URI
}
