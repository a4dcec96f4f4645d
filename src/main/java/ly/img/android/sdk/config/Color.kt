/*
 * Parses a color from a raw array of 3 (RGB) or 4 (RGBA) fractional parts into a packed ARGB int
 * held in value. Input of the wrong size or input that throws is logged and leaves value
 * unchanged, while a single bad part becomes 255.
 */
package ly.img.android.sdk.config

import android.util.Log

class Color {
    var value: Int = 0

    /**
     * Accepts Double, Float or Int within 0.0..1.0 and scales by 255 with truncation, so 0.5 gives
     * 127. Values out of range and other types log and return 255, which means an Int part only
     * works as 0 or 1.
     */
    private fun convertPart(parent: Any?, value: Any?): Int {
        (when (value) {
            is Double -> value
            is Float -> value.toDouble()
            is Int -> value.toDouble()
            else -> null
        }).let {
            if (it != null && it in 0.0..1.0) {
                return (it * 255).toInt()
            }
        }

        Log.e("ConfigLoader", "can't read color, value parts must be in range 0.0 - 1.0 $parent")
        return 255
    }

    /**
     * Alpha is the fourth array element but the first argb argument, and a three-part array gets
     * alpha 255: [1.0, 0.5, 0.0] becomes argb(255, 255, 127, 0). Input that is not an ArrayList
     * leaves value untouched without logging.
     */
    fun parseRaw(rawObject: Any?): Unit = (rawObject as? ArrayList<Any?>).let {
        if (it != null) {
            value = try {
                if (it.size == 4) {
                    android.graphics.Color.argb(
                        convertPart(rawObject, it[3]),
                        convertPart(rawObject, it[0]),
                        convertPart(rawObject, it[1]),
                        convertPart(rawObject, it[2])
                    )
                } else if (it.size == 3) {
                    android.graphics.Color.argb(
                        255,
                        convertPart(rawObject, it[0]),
                        convertPart(rawObject, it[1]),
                        convertPart(rawObject, it[2])
                    )
                } else {
                    Log.e("ConfigLoader", "Color array must have 3 value for RGB or 4 values for RGBA, but the value is $rawObject")
                    value
                }
            } catch (e: Exception) {
                Log.e("ConfigLoader", "can't parse color value $rawObject")
                value
            }
        }
    }
}
