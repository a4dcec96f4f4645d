package ly.img.android.pesdk.backend.encoder.video

import android.content.ContentResolver
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.encoder.Encoder

/**
 * An MP4 muxer shared by the encoders of one export: it starts once every encoder added with
 * [addEncoder] has added its track.
 *
 * @param orientationHint the rotation in degrees that players apply to the video
 */
class NativeMediaMuxer(outputUri: Uri, orientationHint: Int = 0) {
    private val muxer: MediaMuxer = if (outputUri.scheme == null || outputUri.scheme == ContentResolver.SCHEME_FILE) {
        MediaMuxer(File(outputUri.path!!).absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } else {
        // The muxer keeps its own copy of the descriptor, so the opened one is closed right away.
        Encoder.getFileDescriptor(outputUri)!!.use { MediaMuxer(it.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }
    }

    private val encoders = ArrayList<CodecEncoder>()
    private var trackCount = 0
    private var released = false

    @Volatile
    var muxerStarted = false
        private set

    init {
        if (orientationHint != 0) muxer.setOrientationHint(orientationHint)
    }

    @Synchronized
    fun addEncoder(encoder: CodecEncoder) {
        encoders.add(encoder)
    }

    /**
     * @return the index of the new track
     */
    @Synchronized
    fun addTrack(format: MediaFormat): Int {
        val index = muxer.addTrack(format)
        trackCount++
        if (trackCount >= encoders.size) {
            muxer.start()
            muxerStarted = true
        }
        return index
    }

    @Synchronized
    fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        muxer.writeSampleData(trackIndex, buffer, info)
    }

    /** Finishes the file; a muxer that never started writes none. */
    @Synchronized
    fun release() {
        if (released) return
        released = true
        try {
            if (muxerStarted) muxer.stop()
        } finally {
            muxer.release()
        }
    }
}
