package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * A texture that can be drawn into. [startRecord] binds its frame buffer and viewport, [stopRecord]
 * gives back the frame buffer and viewport that were bound before, so recordings nest. The first
 * row of the texture is the top of what was drawn (shapes map the top of their context to the
 * first row), the same order as a bitmap's rows.
 */
open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture(GLES20.GL_TEXTURE_2D) {

    /**
     * This is only the wanted size. The storage is allocated by the first setupFrameBuffer in a
     * context.
     */
    final override var textureWidth: Int = width
        private set
    final override var textureHeight: Int = height
        private set

    override val isExternalTexture: Boolean = false

    /** The GL name of the frame buffer, -1 while it has none in the current context. */
    var frameBufferId = -1
        private set

    /** The viewport stack; set by [startRecord], use it when binding [frameBufferId] by hand. */
    val glViewport: GlViewport get() = GlViewport

    private var storedWidth = -1
    private var storedHeight = -1

    fun changeSize(width: Int, height: Int) {
        textureWidth = width
        textureHeight = height
    }

    fun changeSize(texture: GlTexture) = changeSize(texture.width, texture.height)

    override fun onAttach(textureUnit: Int) {}

    /** Makes the texture storage and the frame buffer in the current context, in the current size. */
    private fun setupFrameBuffer() {
        attach()
        // The storage is reallocated only when the size changed, and its previous content is lost
        // when it is.
        if (storedWidth != textureWidth || storedHeight != textureHeight) {
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            storedWidth = textureWidth
            storedHeight = textureHeight
        }
        // One frame buffer is created per context. onRelease sets the id back to -1 so the next
        // context makes a new one.
        if (frameBufferId == -1) {
            val handles = IntArray(1)
            GLES20.glGenFramebuffers(1, handles, 0)
            frameBufferId = handles[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureHandle, 0
            )
        }
    }

    /**
     * Draws from now on into this texture, until [stopRecord].
     *
     * @param clear clear the texture first, to [clearColor] (an ARGB color int)
     */
    @JvmOverloads
    fun startRecord(clear: Boolean = false, clearColor: Int = 0) {
        setupFrameBuffer()
        val records = recordStack.get()
        // The texture is pushed before binding, so that a nested stopRecord can find the frame
        // buffer to restore.
        records.addLast(this)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
        glViewport.enable(textureWidth, textureHeight)
        if (clear) {
            // For example, the ARGB int 0x80FF0000 becomes red 1, green 0, blue 0, alpha about
            // 0.502.
            GLES20.glClearColor(
                Color.red(clearColor) / 255f, Color.green(clearColor) / 255f,
                Color.blue(clearColor) / 255f, Color.alpha(clearColor) / 255f
            )
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    /** Ends the recording: binds the frame buffer that was recording before, or the default one. */
    fun stopRecord() {
        unbind()
        // Mipmaps are regenerated because otherwise they would keep the content from before this
        // recording.
        if (hasMipMapFilter) {
            GLES20.glBindTexture(textureTarget, textureHandle)
            GLES20.glGenerateMipmap(textureTarget)
        }
        textureChanged()
    }

    private fun unbind() {
        val records = recordStack.get()
        records.removeLastOrNull()
        // This rebinds the next outer recording on this thread, or the default frame buffer 0 when
        // there is none.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, records.lastOrNull()?.frameBufferId ?: 0)
        glViewport.disable()
    }

    /** Copies the texture into this one, in its size. */
    fun copyFrom(texture: GlTexture) = copyFrom(texture, texture.width, texture.height)

    /** Copies the texture into this one, scaled to the given size. */
    fun copyFrom(texture: GlTexture, width: Int, height: Int) {
        // The size is changed before startRecord, so setupFrameBuffer allocates storage in the new
        // size.
        changeSize(width, height)
        try {
            startRecord(false, 0)
            copyProgram.setUseDynamicInput(texture.isExternalTexture)
            copyProgram.use()
            copyProgram.setUniformImage(texture)
            copyProgram.blitToViewPort()
        } finally {
            stopRecord()
        }
    }

    /**
     * Copies a chunk of the texture into this one, in this one's size. The texture spans a context
     * of contextWidth x contextHeight (its own size where these are 0) and the chunk is given in the
     * context's coordinates; what of the chunk lies outside the texture is [clearColor].
     */
    @JvmOverloads
    fun copyChunkOf(
        texture: GlTexture,
        chunkRect: MultiRect,
        contextWidth: Int = 0,
        contextHeight: Int = 0,
        flipVertical: Boolean = false,
        clearColor: Int = 0
    ) {
        // A context size of 0 means the texture's own size. The rect is recycled in the finally
        // block.
        val textureRect = MultiRect.obtain(
            0, 0,
            if (contextWidth > 0) contextWidth else texture.width,
            if (contextHeight > 0) contextHeight else texture.height
        )
        try {
            // Clearing first leaves clearColor wherever the chunk reaches past the texture.
            startRecord(true, clearColor)
            chunkShape.setShape(textureRect, null, chunkRect, flipVertical)
            copyProgram.setUseDynamicInput(texture.isExternalTexture)
            chunkShape.enable(copyProgram)
            copyProgram.setUniformImage(texture)
            chunkShape.draw()
            chunkShape.disable()
        } finally {
            stopRecord()
            textureRect.recycle()
        }
    }

    /** Reads the area (in texture pixels, first row first) into the raw bitmap. */
    fun copyToRaw(raw: GlRawBitmap, x: Int, y: Int, width: Int, height: Int) {
        try {
            startRecord(false, 0)
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, raw.buffer)
        } finally {
            // Reading does not change the content, so only unbind runs, with no mipmap update or
            // textureChanged.
            unbind()
        }
    }

    /** @return the whole texture as a raw bitmap */
    fun copyToRaw(): GlRawBitmap = GlRawBitmap(textureWidth, textureHeight).also {
        copyToRaw(it, 0, 0, textureWidth, textureHeight)
    }

    /** @return the area (in texture pixels, first row at the top) as a bitmap */
    @JvmOverloads
    fun copyToBitmap(x: Float, y: Float, width: Float, height: Float): Bitmap =
        copyToBitmap(x.roundToInt(), y.roundToInt(), width.roundToInt(), height.roundToInt())

    fun copyToBitmap(x: Int = 0, y: Int = 0, width: Int = textureWidth, height: Int = textureHeight): Bitmap {
        // The buffer holds 4 bytes per pixel, so a 100 x 50 area needs 20000 bytes.
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        try {
            startRecord(false, 0)
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        } finally {
            unbind()
        }
        // copyPixelsFromBuffer reads from the buffer's position, and rewind makes it start at the
        // first byte.
        buffer.rewind()
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { it.copyPixelsFromBuffer(buffer) }
    }

    override fun onRelease() {
        super.onRelease()
        if (frameBufferId != -1) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(frameBufferId), 0)
            frameBufferId = -1
        }
        // The sizes are set to -1 so that the next context allocates storage again.
        storedWidth = -1
        storedHeight = -1
    }

    companion object {
        /** The frame buffer textures recording on this thread, the innermost last. */
        private val recordStack = ThreadLocal.withInitial { ArrayDeque<GlFrameBufferTexture>() }

        private val copyProgram by GlObject.GlContextBound { GlProgramShapeDraw() }
        private val chunkShape by GlObject.GlContextBound { GlRect() }
        private val tempTexture by GlObject.GlContextBound {
            GlFrameBufferTexture().also { it.setBehave(GLES20.GL_LINEAR) }
        }

        /**
         * @return the shared temporary frame buffer texture of the current context, in the given
         * size; its content is valid until the next call
         */
        @JvmStatic
        fun tempFrameBufferTexture(width: Int, height: Int): GlFrameBufferTexture =
            tempTexture.also { it.changeSize(width, height) }
    }
}
