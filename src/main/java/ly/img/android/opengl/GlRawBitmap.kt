package ly.img.android.opengl

import java.nio.IntBuffer

/**
 * Pixels read back from GL: one int a pixel, its bytes in GL's RGBA order (so on a little-endian
 * device the int reads 0xAABBGGRR), the first row first.
 */
class GlRawBitmap(val width: Int, val height: Int) {
    val data = IntArray(width * height)

    /** [data] as the buffer that GL reads into. */
    val buffer: IntBuffer = IntBuffer.wrap(data)

    /**
     * Copies the pixels into the array as Android color ints (0xAARRGGBB).
     */
    fun copyToBitmapBuffer(argb: IntArray) {
        for (i in data.indices) {
            val rgba = data[i]
            // Keeps alpha and green and swaps the red and blue bytes: 0xFF0000FF (opaque red, read
            // as 0xAABBGGRR) becomes 0xFFFF0000. The argb array must hold at least width * height
            // ints.
            argb[i] = (rgba and 0xFF00FF00.toInt()) or ((rgba and 0xFF) shl 16) or ((rgba ushr 16) and 0xFF)
        }
    }
}
