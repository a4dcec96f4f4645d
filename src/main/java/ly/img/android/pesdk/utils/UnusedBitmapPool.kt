/*
 * A single shared instance, reached through get(), makes a new bitmap of the asked size and config
 * on each call.
 */
package ly.img.android.pesdk.utils

import android.graphics.Bitmap

/**
 * Where bitmaps for temporary drawing are made.
 */
class UnusedBitmapPool private constructor() {

    fun createBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap = Bitmap.createBitmap(width, height, config)

    companion object {
        private val instance = UnusedBitmapPool()

        @JvmStatic
        fun get() = instance
    }
}
