package ly.img.android.sdk.config

/**
 * The video export: its codec, container and bit rate in bits per second.
 */
class Video {
    /**
     * Export applies only format and bitRate, not codec.
     */
    var codec: VideoCodec? = null
    var format: VideoFormat? = null
    var bitRate: Int? = null
}
