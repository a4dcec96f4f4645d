package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.encoder.AudioCodec

/**
 * The input buffers of a codec by index.
 */
class InputBufferCompat(private val codec: MediaCodec) {
    constructor(codec: AudioCodec) : this(codec.native)

    /**
     * MediaCodec returns null for an index that is not a dequeued input buffer.
     */
    operator fun get(index: Int): ByteBuffer? = codec.getInputBuffer(index)
}
