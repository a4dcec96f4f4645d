/*
 * Drives a MediaExtractor and MediaCodec pair that renders decoded frames into a SurfaceTexture
 * built on this texture's handle. decodeFrame uses the last two decoded frame times to decide what
 * to do with a request: answer it with the frame already shown, decode onward, or seek first.
 * FrameDecoder.decodeTo then feeds samples and releases output until a frame at or after the
 * wanted time is rendered. The frame-available listener only sets a flag; onAttach applies the
 * frame with updateTexImage on the binding thread.
 */
package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.opengl.GLES11Ext
import android.view.Surface
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.utils.MediaUtils

/**
 * An external (OES) texture that shows the frames of a video: a decoder renders them into the
 * texture's [SurfaceTexture], which takes the newest one when the texture is next bound. Frames are
 * decoded on the calling thread, up to the one asked for; a frame before the current one, or far
 * after it, seeks the video to the key frame before it.
 */
open class GlVideoTexture : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {

    final override var textureWidth: Int = 0
        private set
    final override var textureHeight: Int = 0
        private set

    override val isExternalTexture: Boolean = true

    /** The rotation in degrees the video is shown with. */
    var rotation = 0
        private set

    /** True once a frame of the current source was decoded. */
    @Volatile
    var videoIsLoaded = false
        private set

    /** The time in the source of the frame the texture shows, -1 before the first. */
    @Volatile
    var framePresentationTimeInNano = -1L
        private set

    private var videoSource: VideoSource? = null
    private var decoder: FrameDecoder? = null
    private var surfaceTexture: SurfaceTexture? = null

    @Volatile
    private var frameAvailable = false

    /**
     * Owns one extractor, codec and surface, and release frees all three. lastFrameUs and
     * previousFrameUs hold the presentation times of the two latest output buffers that carried
     * data.
     */
    private inner class FrameDecoder(val extractor: MediaExtractor, val codec: MediaCodec, val surface: Surface) {
        val info = MediaCodec.BufferInfo()
        var inputEnded = false
        var outputEnded = false
        var lastFrameUs = -1L
        var previousFrameUs = -1L

        fun seekTo(timeUs: Long) {
            // SEEK_TO_PREVIOUS_SYNC lands on a key frame at or before the time, so decoding
            // restarts from a frame the codec can decode on its own; flush drops the buffers
            // queued for the old position.
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            codec.flush()
            inputEnded = false
            outputEnded = false
            lastFrameUs = -1L
            previousFrameUs = -1L
        }

        /** @return true once a frame at or after the time was rendered */
        fun decodeTo(timeUs: Long): Boolean {
            var tries = MAX_DEQUEUE_TRIES
            // Each pass may wait 10 ms for input and 10 ms for output, so with 10,000 passes one
            // call can take up to about 200 s before returning false.
            while (!outputEnded && tries-- > 0) {
                if (!inputEnded) {
                    val inputIndex = codec.dequeueInputBuffer(TIMEOUT_IN_MICROSECONDS)
                    if (inputIndex >= 0) {
                        val buffer = codec.getInputBuffer(inputIndex)!!
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged end of stream lets the codec drain.
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_IN_MICROSECONDS)
                if (outputIndex >= 0) {
                    val isEnd = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    val reached = info.size > 0 && info.presentationTimeUs >= timeUs
                    // Only the wanted frame is rendered to the surface; earlier frames are
                    // released unrendered, so the texture never shows a frame from before the
                    // request.
                    codec.releaseOutputBuffer(outputIndex, reached)
                    if (isEnd) outputEnded = true
                    // Empty buffers, such as the end-of-stream one, do not count as frames.
                    if (info.size > 0) {
                        previousFrameUs = lastFrameUs
                        lastFrameUs = info.presentationTimeUs
                    }
                    if (reached) {
                        framePresentationTimeInNano = info.presentationTimeUs * 1000
                        videoIsLoaded = true
                        return true
                    }
                }
            }
            return false
        }

        fun release() {
            try {
                // Errors from stop are ignored, so the codec, extractor and surface are still
                // released.
                codec.stop()
            } catch (e: Exception) {
            }
            codec.release()
            extractor.release()
            surface.release()
        }
    }

    /**
     * Shows the video of the source; the same source again reopens its decoder.
     */
    fun setSource(source: VideoSource?) {
        decoderRelease()
        // A new source clears the loaded state; the same source keeps its last frame time until a
        // new frame is decoded.
        if (source != videoSource) {
            videoIsLoaded = false
            framePresentationTimeInNano = -1L
        }
        videoSource = source
        val format = source?.fetchFormatInfo()
        textureWidth = format?.width ?: 0
        textureHeight = format?.height ?: 0
        rotation = format?.rotation ?: 0
    }

    private fun obtainDecoder(): FrameDecoder? {
        decoder?.let { return it }
        val source = videoSource ?: return null
        val format = source.fetchFormatInfo() ?: return null
        val extractor = source.createMediaExtractor() ?: return null
        var surface: Surface? = null
        var codec: MediaCodec? = null
        return try {
            attach()
            // attach() runs before textureHandle is used; the SurfaceTexture is kept across
            // decoders and is only freed in onRelease.
            val texture = surfaceTexture ?: SurfaceTexture(textureHandle).also {
                it.setOnFrameAvailableListener { frameAvailable = true }
                surfaceTexture = it
            }
            surface = Surface(texture)
            codec = MediaUtils.Video.createVideoDecoderCodec(format)
            codec.configure(format.native, surface, null, 0)
            codec.start()
            FrameDecoder(extractor, codec, surface).also { decoder = it }
        } catch (e: Exception) {
            e.printStackTrace()
            codec?.release()
            extractor.release()
            surface?.release()
            null
        }
    }

    /**
     * Decodes up to the frame at the time in the source.
     *
     * @param wait kept for callers that decode ahead; frames are always decoded before the return
     */
    @Suppress("UNUSED_PARAMETER")
    fun requestNextFrame(timeInNano: Long, wait: Boolean) {
        decodeFrame(timeInNano)
    }

    /**
     * Decodes up to the frame at the time in the source.
     *
     * @return false if the video ended before that frame
     */
    fun waitForNextFrame(timeInNano: Long): Boolean = decodeFrame(timeInNano)

    private fun decodeFrame(timeInNano: Long): Boolean {
        val decoder = obtainDecoder() ?: return false
        val timeUs = timeInNano / 1000
        // Example: with frames at 33,333 and 66,666 µs decoded and 66,666 shown, a request for
        // 50,000 µs returns true at once, because the first frame at or after it is already on the
        // texture.
        if (decoder.lastFrameUs >= 0 && framePresentationTimeInNano / 1000 == decoder.lastFrameUs
            && timeUs > decoder.previousFrameUs && timeUs <= decoder.lastFrameUs) {
            return true
        }
        // With those frames, a request at or before 33,333 µs, or beyond 2,066,666 µs (2 s past
        // the last frame), seeks first; anything in between decodes onward.
        if (decoder.lastFrameUs >= 0 && (timeUs <= decoder.previousFrameUs || timeUs > decoder.lastFrameUs + SEEK_DISTANCE_US)) {
            decoder.seekTo(timeUs)
        }
        return decoder.decodeTo(timeUs)
    }

    override fun onAttach(textureUnit: Int) {
        // updateTexImage is called only when the listener has flagged a new frame, and it runs on
        // the thread that binds the texture.
        if (frameAvailable) {
            frameAvailable = false
            surfaceTexture?.updateTexImage()
            textureChanged()
        }
    }

    /** Stops and frees the decoder; the next frame request opens it again. */
    fun decoderRelease() {
        decoder?.release()
        decoder = null
    }

    override fun onRelease() {
        decoderRelease()
        surfaceTexture?.release()
        surfaceTexture = null
        super.onRelease()
    }

    companion object {
        private const val TIMEOUT_IN_MICROSECONDS = 10_000L
        private const val MAX_DEQUEUE_TRIES = 10_000
        private const val SEEK_DISTANCE_US = 2_000_000L
    }
}
