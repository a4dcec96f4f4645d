package ly.img.android.pesdk.backend.decoder

/**
 * How far a decoder got with a source: from its container to a decoding that works or crashed.
 */
enum class DecoderSupportStatus {
    /**
     * Nothing about the source has been checked yet.
     */
    UNKNOWN,
    CONTAINER_UNSUPPORTED,
    CODEC_UNSUPPORTED,
    CODEC_SUPPORTED,
    DECODING_UNSUPPORTED,
    DECODING_SUPPORTED,
    DECODING_CRASHED
}
