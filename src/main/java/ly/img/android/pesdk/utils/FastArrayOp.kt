package ly.img.android.pesdk.utils

import java.util.Arrays

/**
 * Array helpers. clear silences a PCM buffer in PCMAudioData.
 */
object FastArrayOp {
    /** Sets every sample to 0. */
    @JvmStatic
    fun clear(array: ShortArray) = Arrays.fill(array, 0.toShort())
}
