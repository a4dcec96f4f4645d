package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.util.concurrent.atomic.AtomicReference

/**
 * A texture with the content of a bitmap.
 */
open class GlImageTexture : GlTexture(GLES20.GL_TEXTURE_2D) {

    final override var textureWidth: Int = 0
        private set
    final override var textureHeight: Int = 0
        private set

    override val isExternalTexture: Boolean = false

    /** A bitmap handed in from a worker thread, uploaded when the texture is next bound. */
    private val waitingBitmap = AtomicReference<Bitmap?>(null)

    /** Uploads the bitmap now; call on the GL thread. */
    fun setBitmap(bitmap: Bitmap) {
        // Drops any bitmap handed in from a worker, so the next bind cannot overwrite this upload
        // with an older one.
        waitingBitmap.set(null)
        attach()
        upload(bitmap)
    }

    /** Keeps the bitmap for an upload on the GL thread, when the texture is next bound. */
    fun setBitmapFromWorker(bitmap: Bitmap) {
        waitingBitmap.set(bitmap)
    }

    override fun onAttach(textureUnit: Int) {
        // getAndSet takes the bitmap and clears it in one step, so a bitmap handed in meanwhile is
        // neither lost nor uploaded twice. bindTexture calls this after attach, so the upload goes
        // into this texture.
        waitingBitmap.getAndSet(null)?.also { upload(it) }
    }

    /** Uploads into the texture bound to the active unit. */
    private fun upload(bitmap: Bitmap) {
        GLUtils.texImage2D(textureTarget, 0, bitmap, 0)
        // Mipmap levels are rebuilt only when the min filter reads them.
        if (hasMipMapFilter) {
            GLES20.glGenerateMipmap(textureTarget)
        }
        textureWidth = bitmap.width
        textureHeight = bitmap.height
        textureChanged()
    }

    override fun onRelease() {
        super.onRelease()
        textureWidth = 0
        textureHeight = 0
    }

    object Create {
        /** @return an image texture with linear filtering */
        @JvmStatic
        fun LINEAR() = GlImageTexture().apply { setBehave(GLES20.GL_LINEAR) }
    }
}
