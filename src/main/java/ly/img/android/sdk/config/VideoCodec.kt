/*
 * The video codecs a configuration can name; only H264 exists.
 */
package ly.img.android.sdk.config

enum class VideoCodec {
    H264
}
