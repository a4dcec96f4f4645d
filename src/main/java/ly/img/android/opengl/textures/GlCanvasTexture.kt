package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A texture drawn with an Android canvas: any thread draws between [lockCanvas] and [unlock], the GL
 * thread uploads the drawing with [updateTexture].
 */
open class GlCanvasTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) :
    GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {

    final override var textureWidth: Int = 0
        private set
    final override var textureHeight: Int = 0
        private set

    override val isExternalTexture: Boolean = false

    private val lock = ReentrantLock()
    private var canvasWidth = width
    private var canvasHeight = height
    private var bitmap: Bitmap? = null
    private var hasNewDrawing = false

    /** Sets the size of the canvas that the next [lockCanvas] hands out. */
    fun setSize(width: Int, height: Int) = lock.withLock {
        canvasWidth = width
        canvasHeight = height
    }

    /**
     * Locks the texture for drawing; [unlock] must follow.
     *
     * @return a canvas of the set size, or null (and nothing locked) if no bitmap for it can be had
     */
    fun lockCanvas(): Canvas? {
        // The lock stays held until unlock, so updateTexture cannot upload a half-drawn bitmap.
        lock.lock()
        val current = bitmap
        // The bitmap is reused only while its size matches the set size; otherwise a new one
        // replaces it.
        val drawBitmap = if (current != null && current.width == canvasWidth && current.height == canvasHeight) {
            current
        } else try {
            Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888).also { bitmap = it }
        } catch (e: OutOfMemoryError) {
            // The caller gets null and will not call unlock, so the lock is released here.
            lock.unlock()
            return null
        }
        return Canvas(drawBitmap)
    }

    /** Ends the drawing begun by [lockCanvas]. */
    fun unlock() {
        // This is set even if nothing was drawn, so every unlock leads to an upload.
        hasNewDrawing = true
        lock.unlock()
    }

    override fun updateTexture(): Boolean = lock.withLock {
        val drawing = bitmap
        if (hasNewDrawing && drawing != null) {
            attach()
            GLUtils.texImage2D(textureTarget, 0, drawing, 0)
            textureWidth = drawing.width
            textureHeight = drawing.height
            hasNewDrawing = false
            textureChanged()
        }
        // This returns true while uploaded content exists, even when there was nothing new to
        // upload.
        textureHandle != -1 && textureWidth > 0
    }

    override fun onAttach(textureUnit: Int) {}

    override fun onRelease() {
        super.onRelease()
        // The drawing is kept, so a new context gets it on the next update.
        lock.withLock {
            hasNewDrawing = bitmap != null
            textureWidth = 0
            textureHeight = 0
        }
    }
}
