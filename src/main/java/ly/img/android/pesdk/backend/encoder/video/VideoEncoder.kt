package ly.img.android.pesdk.backend.encoder.video

import ly.img.android.opengl.textures.GlTexture

/**
 * Writes an exported video: frame by frame from GL textures, or, in [fastTrimMode], by copying the
 * source's samples.
 */
interface VideoEncoder {
    /**
     * If true, the output is written by copyRemainingFramesFromSource, and addFrame does nothing.
     */
    val fastTrimMode: Boolean

    /** Makes the encoder's input surface the current GL target; call on the GL thread. */
    fun enable()

    /** Gives the GL thread back its own target. */
    fun disable()

    /** Encodes the texture as the next frame. */
    fun addFrame(texture: GlTexture)

    /**
     * Copies the next source samples.
     *
     * @return the time of the last copied video sample, or -1 once all are copied
     * @throws IllegalStateException if the samples can't be copied
     */
    fun copyRemainingFramesFromSource(): Long

    /** Ends the streams and closes the file. */
    fun finalizeVideo()
}
