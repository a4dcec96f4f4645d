package ly.img.android.pesdk.backend.model.constant

/**
 * When the editor writes an output file.
 */
enum class OutputMode {
    /** Always export, even without changes. */
    EXPORT_ALWAYS,

    /** Export only if there are changes, else hand back the source. */
    EXPORT_IF_NECESSARY,

    /** Write no file, only hand back the settings list. */
    EXPORT_ONLY_SETTINGS_LIST
}
