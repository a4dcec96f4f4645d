/*
 * Holds image export settings: quality, format and export type.
 */
package ly.img.android.sdk.config

class Image {
    @set:NumberRange(from = 0.0, to = 1.0)
    var quality: Float? = null
    var format: ImageFormat? = null
    var exportType: ImageExportType? = null
}
