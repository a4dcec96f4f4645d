/*
 * Holds the settings of an overlay sprite: an intensity that defaults to 1.0, a blend mode and an
 * identifier. The nested enum ties each blend mode to the lowercase string it is written as.
 * Equality, hashing and toString use all three fields.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required
import ly.img.android.serializer._3.type.WriteAsString

class PESDKFileOverlaySpriteOptions{
    @Required

       var intensity: Float= 1.0f
    /**
     * blendMode and identifier are lateinit, so equals, hashCode or toString on an instance
     * missing either one throws UninitializedPropertyAccessException.
     */
    lateinit var blendMode: BlendMode
    lateinit var identifier: String


    /**
     * The type of blend operation.

     */
    @WriteAsString
    enum class BlendMode(private val value: String) {
        NORMAL("normal"),
        DARKEN("darken"),
        SCREEN("screen"),
        LIGHTEN("lighten"),
        OVERLAY("overlay"),
        MULTIPLY("multiply"),
        SOFT_LIGHT("soft light"),
        HARD_LIGHT("hard light"),
        COLOR_BURN("color burn");

        /**
         * Returns the wire string, so NORMAL prints as "normal" and SOFT_LIGHT as "soft light",
         * with a space.
         */
        override fun toString(): String {
            return value
        }

        companion object {
            /**
             * Searches the constants for an exact, case-sensitive match on the wire string, so
             * "Soft Light" or "soft_light" returns null rather than throwing.
             */
            @JvmStatic
            fun forValue(value: String): BlendMode? {
                for (e in values()) {
                    if (e.value == value) {
                        return e
                    }
                }
                return null
            }
        }
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PESDKFileOverlaySpriteOptions

        if (intensity != other.intensity) return false
        if (blendMode != other.blendMode) return false
        if (identifier != other.identifier) return false

        return true
    }

    override fun hashCode(): Int {
        var result = intensity.hashCode()
        result = 31 * result + blendMode.hashCode()
        result = 31 * result + identifier.hashCode()
        return result
    }

    override fun toString(): String {
        return "PESDKFileOverlaySpriteOptions(intensity=$intensity, blendMode=$blendMode, identifier='$identifier')"
    }


}
