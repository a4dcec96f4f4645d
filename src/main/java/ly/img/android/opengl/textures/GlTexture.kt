package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

/**
 * A GL texture. The handle is made on first use ([attach]) in the current context and given back
 * on release; filter and wrap ([setBehave]) are applied whenever the texture is set up.
 */
abstract class GlTexture @JvmOverloads constructor(val textureTarget: Int = GLES20.GL_TEXTURE_2D) : GlObject() {

    /** The GL name of the texture, -1 while it has none in the current context. */
    var textureHandle = -1
        /**
         * -1 means no handle, and the next attach generates one.
         */
        protected set

    open val textureWidth: Int = 0
    open val textureHeight: Int = 0

    val width: Int get() = textureWidth
    val height: Int get() = textureHeight

    /** True for an external (OES) texture that a program must sample with samplerExternalOES. */
    abstract val isExternalTexture: Boolean

    /** Goes up every time the content changes, so users can tell a new frame from an old one. */
    var changeCount = 0L
        private set

    private var minFilter = GLES20.GL_LINEAR
    private var magFilter = GLES20.GL_LINEAR
    private var wrapMode = GLES20.GL_CLAMP_TO_EDGE

    /**
     * Any min filter other than plain linear or nearest reads mipmap levels, so uploads must
     * generate them.
     */
    protected val hasMipMapFilter: Boolean
        get() = minFilter != GLES20.GL_LINEAR && minFilter != GLES20.GL_NEAREST

    /**
     * Sets the filter and the wrap mode. A mipmap filter is used for minification only; the
     * magnification takes its plain form (GL allows no mipmap filter there).
     */
    @JvmOverloads
    fun setBehave(textureFilter: Int = GLES20.GL_LINEAR, wrap: Int = GLES20.GL_CLAMP_TO_EDGE) {
        val magnification = when (textureFilter) {
            // NEAREST and both NEAREST_MIPMAP forms magnify with NEAREST. Every other filter,
            // including the LINEAR_MIPMAP forms, uses LINEAR.
            GLES20.GL_NEAREST, GLES20.GL_NEAREST_MIPMAP_NEAREST, GLES20.GL_NEAREST_MIPMAP_LINEAR -> GLES20.GL_NEAREST
            else -> GLES20.GL_LINEAR
        }
        setBehave(textureFilter, magnification, wrap)
    }

    fun setBehave(minFilter: Int, magFilter: Int, wrap: Int) {
        this.minFilter = minFilter
        this.magFilter = magFilter
        this.wrapMode = wrap
        // Without a handle the values are only stored; attach applies them when it creates the
        // handle. With a handle, the texture is left bound to the active unit.
        if (textureHandle != -1) {
            GLES20.glBindTexture(textureTarget, textureHandle)
            applyBehave()
        }
    }

    private fun applyBehave() {
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, minFilter)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, wrapMode)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, wrapMode)
    }

    /**
     * Makes sure the texture has a handle in the current context and leaves it bound to the active
     * texture unit.
     */
    fun attach() {
        if (textureHandle == -1) {
            val handles = IntArray(1)
            GLES20.glGenTextures(1, handles, 0)
            textureHandle = handles[0]
            GLES20.glBindTexture(textureTarget, textureHandle)
            applyBehave()
        } else {
            GLES20.glBindTexture(textureTarget, textureHandle)
        }
    }

    /**
     * Binds the texture to the texture unit (GL_TEXTURE0 + n) and points the sampler uniform at it.
     */
    fun bindTexture(uniformHandle: Int, textureUnit: Int) {
        // glBindTexture acts on the active unit, so the unit must be selected before attach binds.
        GLES20.glActiveTexture(textureUnit)
        attach()
        // onAttach runs after binding, so any waiting content is uploaded into this texture.
        onAttach(textureUnit)
        // The sampler takes the unit's index, not the enum: GL_TEXTURE3 gives 3.
        GLES20.glUniform1i(uniformHandle, textureUnit - GLES20.GL_TEXTURE0)
    }

    /** Called when the texture was bound to the unit for drawing; a place to upload waiting content. */
    protected abstract fun onAttach(textureUnit: Int)

    /** To be called after the content of the texture changed. */
    fun textureChanged() {
        changeCount++
    }

    override fun onRelease() {
        if (textureHandle != -1) {
            GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
            // Reset so a later attach generates a new handle instead of using a deleted one.
            textureHandle = -1
        }
    }

    companion object {
        /** The largest texture side the GL context supports (queried once, on the GL thread). */
        @JvmStatic
        val maxTextureSize: Int by lazy { glInteger(GLES20.GL_MAX_TEXTURE_SIZE) }

        /** The largest side a frame buffer texture can have: the smaller of the texture and render buffer limits. */
        @JvmStatic
        val maxFrameBufferSize: Int by lazy { minOf(maxTextureSize, glInteger(GLES20.GL_MAX_RENDERBUFFER_SIZE)) }

        private fun glInteger(name: Int) = IntArray(1).also { GLES20.glGetIntegerv(name, it, 0) }[0]
    }
}
