/*
 * Holds the current ImageSource and draws any region of it into a frame buffer texture through a
 * rect shape and a shape-draw program. For the preview, a background thread decodes one bitmap
 * bounded by PREVIEW_SIZE, which draws upload once and then reuse. For an export, each draw
 * decodes a subsampled bitmap, uploads it and recycles it. setSource resets all preview state, so
 * decodes of a replaced source are discarded.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import kotlin.math.max
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The source image as the GL engine reads it, region by region. The preview reads a copy of the
 * image that fits into a texture, decoded in the background ([onUpdate] tells when it is there);
 * an export decodes the image at the resolution each region it reads needs.
 */
class GlSourceTileTexture : GlObject() {

    /** Called when the preview copy of a new source is decoded. */
    var onUpdate: (() -> Unit)? = null

    @Volatile
    private var source: ImageSource? = null
    @Volatile
    private var previewBitmap: Bitmap? = null
    /**
     * The preview bitmap last uploaded to previewTexture; compared by identity, so the same bitmap
     * is uploaded only once.
     */
    private var uploadedBitmap: Bitmap? = null
    @Volatile
    private var isDecoding = false

    private val previewTexture by GlContextBound { GlImageTexture.Create.LINEAR() }
    private val regionTexture by GlContextBound { GlImageTexture.Create.LINEAR() }
    private val shape by GlContextBound { GlRect() }
    private val program by GlContextBound { GlProgramShapeDraw() }

    /**
     * @param export true if the source is read for an export only: no preview copy is decoded
     */
    fun setSource(source: ImageSource, export: Boolean) {
        this.source = source
        // Cleared here, so draws return false until the new source's preview arrives.
        previewBitmap = null
        uploadedBitmap = null
        isDecoding = false
        if (!export) decodePreview(source)
    }

    fun hasSource(): Boolean = source != null

    /**
     * Draws a region of the image into the target, filling it.
     *
     * @param region the region, in image pixels or in those the transformation maps them to
     * @param export true to read the region at the target's resolution from the image
     * @param transformation from image pixels to the region's, none for the image's own
     * @return false if the image is not read yet
     */
    fun loadBufferedTexture(region: MultiRect, target: GlFrameBufferTexture, export: Boolean, transformation: Transformation? = null): Boolean {
        val source = source ?: return false
        val size = source.size
        if (size.isZero) return false
        val imageRect = MultiRect.obtain(0, 0, size.width, size.height)
        try {
            val texture = if (export) {
                // Every sample-th pixel of the image is enough for the target's resolution.
                val scale = region.width / max(1, target.width)
                var sample = 1
                // Powers of two only: a region 5000 wide drawn into a target 1000 wide gives scale
                // 5 and sample 4, and a scale below 2 keeps sample 1. max(1, …) guards against a
                // zero-width target.
                while (sample * 2 <= scale) sample *= 2
                val bitmap = source.getBitmap(sample) ?: return false
                regionTexture.setBitmap(bitmap)
                // Recycled right after upload, so each export draw decodes its own bitmap.
                bitmap.recycle()
                regionTexture
            } else {
                val bitmap = previewBitmap
                if (bitmap == null) {
                    // A decode that failed leaves isDecoding false, so the next draw starts
                    // another one.
                    if (!isDecoding) decodePreview(source)
                    return false
                }
                if (uploadedBitmap !== bitmap) {
                    previewTexture.setBitmap(bitmap)
                    uploadedBitmap = bitmap
                }
                previewTexture
            }
            target.startRecord(true, 0)
            try {
                shape.setShape(imageRect, transformation, region)
                shape.enable(program)
                program.setUniformImage(texture)
                shape.draw()
                shape.disable()
            } finally {
                // stopRecord runs in finally, so the target is not left recording if drawing
                // throws.
                target.stopRecord()
            }
            return true
        } finally {
            // imageRect came from MultiRect.obtain and goes back through recycle on every exit,
            // including the early returns.
            imageRect.recycle()
        }
    }

    private fun decodePreview(source: ImageSource) {
        isDecoding = true
        ThreadUtils.runAsync {
            val bitmap = source.getBitmap(PREVIEW_SIZE, PREVIEW_SIZE, true)
            // A decode for a source that was replaced in the meantime is dropped, leaving the
            // newer source's state alone.
            if (this.source === source) {
                previewBitmap = bitmap
                isDecoding = false
                if (bitmap != null) onUpdate?.invoke()
            }
        }
    }

    override fun onRelease() {
        // Forgetting the upload makes the next preview draw upload the bitmap again.
        uploadedBitmap = null
    }

    companion object {
        /** The preview copy's longest side at most. */
        const val PREVIEW_SIZE = 2048
    }
}
