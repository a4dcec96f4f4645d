package ly.img.android.pesdk.utils

import android.graphics.ColorMatrix
import kotlin.math.pow

/**
 * The colour matrices of the adjustments, each for a value from -1 to 1 where 0 changes nothing.
 */
object ColorMatrixUtils {

    /** Multiplies every colour by 2^exposure: one stop brighter at 1, one darker at -1. */
    @JvmStatic
    fun generateExposureMatrix(exposure: Float): ColorMatrix = ColorMatrix().apply {
        // For example, exposure 0.5 gives a factor of about 1.41. Alpha keeps a scale of 1.
        val factor = 2.0.pow(exposure.toDouble()).toFloat()
        setScale(factor, factor, factor, 1f)
    }

    /** Moves every colour away from its luminance: grey at -1, twice as saturated at 1. */
    @JvmStatic
    fun generateSaturationMatrix(saturation: Float): ColorMatrix = ColorMatrix().apply {
        setSaturation(1f + saturation)
    }

    /** Scales the colours around the middle grey: flat at -1, twice the contrast at 1. */
    @JvmStatic
    fun generateContrastMatrix(contrast: Float): ColorMatrix = ColorMatrix().apply {
        val scale = 1f + contrast
        // The offset keeps 127.5 in place. With contrast 0.5 the scale is 1.5 and the offset
        // -63.75, so 127.5 stays 127.5 and 255 becomes 318.75, which is clamped to 255.
        val offset = 127.5f * (1f - scale)
        set(
            floatArrayOf(
                scale, 0f, 0f, 0f, offset,
                0f, scale, 0f, 0f, offset,
                0f, 0f, scale, 0f, offset,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }

    /** Adds brightness × 255 to every colour: black at -1, white at 1. */
    @JvmStatic
    fun generateBrightnessMatrix(brightness: Float): ColorMatrix = ColorMatrix().apply {
        // The offset is on the 0 to 255 scale of the colour matrix. Alpha is left unchanged.
        val offset = brightness * 255f
        set(
            floatArrayOf(
                1f, 0f, 0f, 0f, offset,
                0f, 1f, 0f, 0f, offset,
                0f, 0f, 1f, 0f, offset,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }
}
