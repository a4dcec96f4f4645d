/*
 * Required radial focus settings: start and end points that must be assigned before use, and
 * gradient and blur radii that both default to 0.01. Equality, hashing and toString read every
 * field.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileRadialFocusOptions{

    /**
     * start and end are lateinit, so equals, hashCode or toString on an instance where either one
     * is unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var start: PESDKFileVector
    lateinit var end: PESDKFileVector
    @Required

       var gradientRadius: Double= 0.01
    @Required

       var blurRadius: Double= 0.01
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PESDKFileRadialFocusOptions

        if (start != other.start) return false
        if (end != other.end) return false
        if (gradientRadius != other.gradientRadius) return false
        if (blurRadius != other.blurRadius) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + gradientRadius.hashCode()
        result = 31 * result + blurRadius.hashCode()
        return result
    }

    override fun toString(): String {
        return "PESDKFileRadialFocusOptions(start=$start, end=$end, gradientRadius=$gradientRadius, blurRadius=$blurRadius)"
    }


}
