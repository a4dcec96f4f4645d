package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.audio.NativeAudioDecoder

/**
 * The fast trim of one video: its samples from the key frame before [startTimeInNanoseconds] up to
 * [endTimeInNanoseconds] are copied into the output without encoding, the sound track beside them
 * unless [isMuted]. Size, frame rate and bit rate stay the source's. A rotated source is copied
 * only where the orientation may be written as metadata.
 *
 * @throws IllegalStateException if the source can't be copied; the caller then re-encodes
 */
class NativeVideoEncoder(
    videoSource: VideoSource,
    outputUri: Uri,
    rotation: Int,
    @Suppress("UNUSED_PARAMETER") width: Int,
    @Suppress("UNUSED_PARAMETER") height: Int,
    @Suppress("UNUSED_PARAMETER") frameRate: Int,
    @Suppress("UNUSED_PARAMETER") bitRate: Int,
    @Suppress("UNUSED_PARAMETER") mimeType: String,
    private val startTimeInNanoseconds: Long = 0L,
    private val endTimeInNanoseconds: Long = Long.MAX_VALUE,
    @Suppress("UNUSED_PARAMETER") iFrameIntervalInSeconds: Int = 2,
    override val fastTrimMode: Boolean = true,
    isMuted: Boolean = false,
    allowOrientationMatrixMetadata: Boolean = true
) : VideoEncoder {

    /** The samples of one extractor track, as a decoder that only hands them on. */
    private class TrackSamples(private val extractor: MediaExtractor, private val format: MediaFormat) : MediaDecoder {
        override fun streamingFormat(): MediaFormat = format

        /**
         * The buffer takes the track's maximum input size if the format gives one, and 1 MiB
         * otherwise.
         */
        override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else DEFAULT_SAMPLE_SIZE
        )

        override fun pullNextSampleData(sampleBufferToFill: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            sampleBufferToFill.clear()
            val size = extractor.readSampleData(sampleBufferToFill, 0)
            // A negative size means that the track has no more samples. This is passed on as an
            // empty sample with the end-of-stream flag.
            if (size < 0) {
                bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            } else {
                bufferInfo.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                // The extractor advances only after a sample was read, so the time and flags above
                // are the read sample's.
                extractor.advance()
            }
        }

        /**
         * Samples are only handed on, never decoded into raw data.
         */
        override fun pullNextRawData(consumer: (BufferInfo, byte: ByteArray) -> Unit) = false

        override fun release() = extractor.release()
    }

    private val muxer: NativeMediaMuxer
    private val videoSamples: TrackSamples
    private val copyCodecs = ArrayList<MediaCodec>()
    private val videoCopy: NativeCodecEncoder
    private val audioDecoder: NativeAudioDecoder?
    private val audioCopy: NativeCodecEncoder?
    private var copyStarted = false
    private var audioTimeInNanoseconds = 0L

    init {
        // A rotation that is a multiple of 360 counts as none. For example, -90 % 360 = -90, so
        // that is rotated.
        if (rotation % 360 != 0 && !allowOrientationMatrixMetadata) {
            throw IllegalStateException("A rotated video can't be copied without orientation metadata")
        }
        // The extractor has its video track already selected.
        val extractor = videoSource.createMediaExtractor() ?: throw IllegalStateException("No video track to copy")
        val format = videoSource.fetchFormatInfo() ?: throw IllegalStateException("No video track to copy")
        // The seek takes microseconds. It goes to the sync sample at or before the start, so the
        // copy begins on a key frame.
        extractor.seekTo(startTimeInNanoseconds / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        videoSamples = TrackSamples(extractor, format.native)

        // The rotation is carried as the orientation hint, because copied samples can't be turned.
        muxer = NativeMediaMuxer(outputUri, rotation)
        videoCopy = NativeCodecEncoder(muxer, copyCodecFor(format.mimeType), startTimeInNanoseconds, endTimeInNanoseconds, videoSamples)
        // Both copies are added before copy mode starts, so the muxer waits for every track.
        muxer.addEncoder(videoCopy)

        val audioSource = AudioSource.create(videoSource)
        // Sound is copied only when the output is not muted and the source has a readable sound
        // track.
        audioDecoder = if (!isMuted && audioSource.isValidMediaFile()) NativeAudioDecoder(audioSource) else null
        audioCopy = audioDecoder?.let { decoder ->
            decoder.seekTo(startTimeInNanoseconds / 1000)
            NativeCodecEncoder(muxer, copyCodecFor(decoder.format.mimeType), startTimeInNanoseconds, endTimeInNanoseconds, decoder).also {
                muxer.addEncoder(it)
            }
        }
    }

    /** The copy encoders never run their codec; it is only held and released at the end. */
    private fun copyCodecFor(mimeType: String): MediaCodec =
        MediaCodec.createDecoderByType(mimeType).also { copyCodecs.add(it) }

    override fun enable() {}

    override fun disable() {}

    override fun addFrame(texture: GlTexture) {}

    override fun copyRemainingFramesFromSource(): Long {
        // Copy mode starts once, on the first call. This adds the tracks and with them starts the
        // muxer.
        if (!copyStarted) {
            copyStarted = true
            videoCopy.startCopyMode()
            audioCopy?.startCopyMode()
        }
        val videoTimeInNanoseconds = videoCopy.copySourceSample(endTimeInNanoseconds)
        val audioCopy = audioCopy
        if (audioCopy != null) {
            // The sound track is copied up to the video sample, all of it after the last one.
            while (audioTimeInNanoseconds >= 0 && (videoTimeInNanoseconds < 0 || audioTimeInNanoseconds <= videoTimeInNanoseconds)) {
                // A negative time means that the sound track is done. It stays negative, so no
                // more sound is copied after that.
                audioTimeInNanoseconds = audioCopy.copySourceSample(endTimeInNanoseconds)
            }
        }
        // The caller repeats until this returns -1.
        return videoTimeInNanoseconds
    }

    override fun finalizeVideo() {
        try {
            // The muxer finishes first. The readers and codecs are released even if that throws.
            muxer.release()
        } finally {
            videoSamples.release()
            audioDecoder?.release()
            copyCodecs.forEach { it.release() }
        }
    }

    companion object {
        private const val DEFAULT_SAMPLE_SIZE = 1024 * 1024
    }
}
