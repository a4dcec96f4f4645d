/*
 * Renders a composition into an MP4 file through a MediaCodec surface encoder. The constructor
 * configures the codec, opens the muxer with the encoder's rotation, registers the video encoder
 * and starts both encoders. The caller then calls addFrame once per rendered frame on the GL
 * thread and finishes with finalizeVideo. Each addFrame also drives the audio encoder up to that
 * frame's time, so sound and picture advance together. GL objects belong to the current context
 * and are rebuilt lazily after onGlContextSwitch.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaFormat
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLExt
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.opengl.egl.EGLSurfaceHandler
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.utils.MediaUtils

/**
 * Encodes the rendered composition: each frame is drawn into the video encoder's input surface at
 * the next frame time, and the composition's audio ([CompositionAudioEncoder]) is encoded up to
 * it, unless [isMuted]. Where [allowOrientationMatrixMetadata] allows it, the encoder may take the
 * size turned by 90 degrees when that gives more pixels, and the file carries the rotation.
 */
class NativeCompositionVideoEncoder(
    stateHandler: StateHandler,
    outputUri: Uri,
    width: Int,
    height: Int,
    private val frameRate: Int,
    bitRate: Int,
    mimeType: String,
    private val startTimeInNanoseconds: Long = 0L,
    private val endTimeInNanoseconds: Long = Long.MAX_VALUE,
    iFrameIntervalInSeconds: Int = 2,
    isMuted: Boolean = false,
    allowOrientationMatrixMetadata: Boolean = true
) : VideoEncoder {

    /**
     * Not a fast-trim encoder: frames come through addFrame, and copyRemainingFramesFromSource
     * throws.
     */
    override val fastTrimMode = false

    /**
     * Gives the configured codec, its format, the width and height the encoder took (turned, when
     * that was chosen) and the rotation the file carries.
     */
    private val encoderInfo = MediaUtils.Video.configureVideoEncoder(
        width, height, bitRate, frameRate, iFrameIntervalInSeconds, mimeType, allowOrientationMatrixMetadata
    )

    /** The format the video encoder was configured with. */
    val videoFormat: MediaFormat get() = encoderInfo.format

    private val muxer = NativeMediaMuxer(outputUri, encoderInfo.rotation)
    private val inputSurface = encoderInfo.codec.createInputSurface()
    /**
     * Registered before any track is added, so the muxer waits for this encoder's track before it
     * starts.
     */
    private val videoEncoder = NativeCodecEncoder(muxer, encoderInfo.codec).also { muxer.addEncoder(it) }
    /**
     * Audio is encoded at 44100 Hz, two channels, 128000 bit/s, over the export's time range.
     */
    private val audioEncoder: CompositionAudioEncoder? = if (isMuted) null else CompositionAudioEncoder(
        stateHandler, muxer,
        AudioCodec(MediaFormat.createAudioFormat(MediaUtils.Audio.AUDIO_MIME_TYPE, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
        }),
        startTimeInNanoseconds, endTimeInNanoseconds
    )

    /**
     * An EGL window surface over the codec's input surface; swapping it hands a frame to the
     * encoder.
     */
    private val surfaceHandler = EGLSurfaceHandler().apply { setUiSurface(inputSurface) }
    /**
     * Created on the first drawn frame in the current GL context and dropped on a context switch,
     * since GL objects belong to one context.
     */
    private var shape: GlRect? = null
    private var program: GlProgramShapeDraw? = null
    private var enabled = false

    /** The number of frames added so far. */
    var frameCount = 0
        private set

    init {
        videoEncoder.start()
        audioEncoder?.start()
    }

    override fun enable() {
        // If the surface can't be made current, enabled stays false and addFrame draws nothing for
        // that frame.
        if (!enabled && surfaceHandler.enable()) {
            enabled = true
            // The viewport uses the encoder's size, which may be the turned one.
            GlViewport.enable(encoderInfo.width, encoderInfo.height)
        }
    }

    override fun disable() {
        if (enabled) {
            enabled = false
            GlViewport.disable()
            surfaceHandler.disable()
        }
    }

    /** A new GL context makes new GL objects and a new window surface. */
    fun onGlContextSwitch() {
        disable()
        surfaceHandler.destroyOldSurface()
        shape = null
        program = null
    }

    override fun addFrame(texture: GlTexture) {
        // Frame times come from the frame count, not the clock, so output timing stays steady at
        // frameRate whatever the render speed.
        val timeInNanoseconds = VideoSource.framesDurationInNano(frameCount, frameRate.toDouble())
        enable()
        if (enabled) {
            val shape = shape ?: GlRect().also { shape = it }
            val program = program ?: GlProgramShapeDraw().also { program = it }
            program.setProgramConfig(texture.isExternalTexture)
            shape.enable(program)
            program.setUniformImage(texture)
            shape.draw()
            shape.disable()
            // Sets the presentation time of the frame about to be swapped in, so the encoder
            // stamps it with that time. Video times start at zero, while the audio is read from
            // startTimeInNanoseconds on.
            EGLExt.eglPresentationTimeANDROID(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), timeInNanoseconds)
            surfaceHandler.swapBuffers()
        }
        // Counted even when nothing was drawn, so later frames keep their times; the audio then
        // follows to the same point of the source range.
        frameCount++
        audioEncoder?.decodeSource(startTimeInNanoseconds + timeInNanoseconds)
    }

    override fun copyRemainingFramesFromSource(): Long = throw IllegalStateException("A composition is encoded frame by frame")

    /**
     * Order matters here. The audio is read to the end of the range and waited on before the video
     * gets its end of stream. The muxer is released last, after both encoders have stopped, so the
     * file is finished with all its samples.
     */
    override fun finalizeVideo() {
        disable()
        audioEncoder?.let {
            it.decodeSource(endTimeInNanoseconds)
            awaitEndOfStream { it.endOfStreamIsFlushed }
            it.signalEndOfInputStream()
            it.stop()
        }
        videoEncoder.signalEndOfInputStream()
        awaitEndOfStream { videoEncoder.endOfStreamIsFlushed }
        videoEncoder.stop()
        surfaceHandler.destroyOldSurface()
        inputSurface?.release()
        muxer.release()
    }

    /** Waits, at most [END_OF_STREAM_TIMEOUT_IN_MILLISECONDS], until the encoder has written its last sample. */
    private inline fun awaitEndOfStream(isFlushed: () -> Boolean) {
        // Polls every millisecond; after 3000 ms, finalizing goes on even if the encoder has not
        // flushed.
        val deadline = System.currentTimeMillis() + END_OF_STREAM_TIMEOUT_IN_MILLISECONDS
        while (!isFlushed() && System.currentTimeMillis() < deadline) Thread.sleep(1)
    }

    companion object {
        private const val AUDIO_SAMPLE_RATE = 44100
        private const val AUDIO_CHANNEL_COUNT = 2
        private const val AUDIO_BIT_RATE = 128000
        private const val END_OF_STREAM_TIMEOUT_IN_MILLISECONDS = 3000L
    }
}
