/*
 * Holds a step's output as a Bitmap or a GL texture, converts between the two on demand and caches
 * each conversion. Instances come from the Recycler pool, and onRecycle clears the result and
 * recycles the held bitmap. The same object serves as the writable ResultI for whoever stores the
 * output and, through asSourceResult, as the read-only SourceResultI.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler

class RequestResult private constructor() : Recyclable, ResultI, SourceResultI {
    override var alsoRecyclable: Recyclable? = null
    override var isDirtySource = true
    override var isComplete: Boolean = true

    private var bitmap: Bitmap? = null
    private var glTexture: GlTexture? = null
    /**
     * Records which setResult overload was called last; the conversions in asBitmap and
     * asGlTexture do not change it.
     */
    override var nativeType: SourceResultI.Type = SourceResultI.Type.None
        private set

    override fun asBitmap(): Bitmap {
        var bmp = bitmap

        // With no cached bitmap, the texture is read back. A framebuffer texture is copied
        // directly, while any other texture is first copied into a new framebuffer of the same
        // size. The resulting bitmap is cached so later calls skip the readback. If there is
        // neither a bitmap nor a texture, the call throws.
        if (bmp == null) {
            glTexture?.also {
                ((it as? GlFrameBufferTexture)
                        ?: GlFrameBufferTexture(it.textureWidth, it.textureHeight).also { buffer ->
                            buffer.copyFrom(it)
                        }).also { buffer ->
                            bmp = buffer.copyToBitmap()
                            bitmap = bmp
                        }
            } ?: throw RuntimeException("No result available")
        }

        return bmp!!
    }

    override fun asGlTexture(): GlTexture {
        var glTexture = glTexture
        // Wraps the bitmap in a GlImageTexture once and caches it; throws if there is no bitmap.
        if (glTexture == null) {
            glTexture = GlImageTexture().apply {
                setBitmap(this@RequestResult.bitmap ?: throw RuntimeException("No result available"))
                this@RequestResult.glTexture = this
            }
        }
        return glTexture
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (RequestResult::class.java != other?.javaClass) {
            return false
        }

        other as RequestResult

        return when {
            glTexture != other.glTexture -> false
            bitmap != other.bitmap -> false
            nativeType != other.nativeType -> false
            else -> true
        }
    }

    fun isEmpty(): Boolean {
        return nativeType == SourceResultI.Type.None
    }

    override fun hasResult(): Boolean {
        return bitmap != null || glTexture != null
    }

    /**
     * The bitmap is recycled here, so a bitmap handed to setResult, or shared through set(),
     * cannot be used once this result is recycled.
     */
    override fun onRecycle() {
        nativeType = SourceResultI.Type.None
        bitmap?.recycle()
        bitmap = null
        glTexture = null
        isComplete = true
    }

    override fun recycle() {
        Companion.recycle(this)
    }

    /**
     * Shares the other result's bitmap and texture objects instead of copying them.
     */
    fun set(requestResult: RequestResult) {
        isComplete = requestResult.isComplete
        isDirtySource = requestResult.isDirtySource
        nativeType = requestResult.nativeType
        glTexture = requestResult.glTexture
        bitmap = requestResult.bitmap
    }

    override fun setResult(result: GlTexture): ResultI {
        this.glTexture = result
        this.nativeType = SourceResultI.Type.GlTexture
        return this
    }

    override fun setResult(result: Bitmap): ResultI {
        this.nativeType = SourceResultI.Type.Bitmap
        this.bitmap = result
        return this
    }

    override fun asSourceResult(): SourceResultI {
        return this
    }

    /**
     * Counts only the bitmap, so a result that holds only a texture reports 0.
     */
    override val byteSize: Int
        get() = bitmap?.byteCount ?: 0

    override fun hashCode(): Int {
        return (bitmap?.hashCode() ?: 0) * 31
    }

    protected fun finalize() {
        wastedObjectDetected(this)
    }

    companion object : Recycler<RequestResult>(30, { RequestResult() })
}
