package ly.img.android.pesdk.backend.encoder.video

/**
 * An encoder that writes one track of a [NativeMediaMuxer].
 */
interface CodecEncoder {
    fun start()

    /**
     * The composition encoder calls this after signalling the end of input and waiting for the
     * flush.
     */
    fun stop()

    /** Tells the codec that no more input follows. */
    fun signalEndOfInputStream() {}

    /** Adds the track to copy source samples into, without encoding. */
    fun startCopyMode() {}
}
