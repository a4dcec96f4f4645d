/*
 * Holds optional radial blur settings: start and end points plus gradient and blur radii. Any of
 * these may be null. Equality compares each field, and hashCode uses 0 for each null field, so an
 * instance with nothing set hashes to 0.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileRadialFocusBlurOptions{
    /**
     * No field is lateinit, so a fresh instance can be compared, hashed and printed without
     * throwing.
     */
    var start: PESDKFileVector? = null
    var end: PESDKFileVector? = null
    var gradientRadius: Double? = null
    var blurRadius: Double? = null
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PESDKFileRadialFocusBlurOptions

        if (start != other.start) return false
        if (end != other.end) return false
        if (gradientRadius != other.gradientRadius) return false
        if (blurRadius != other.blurRadius) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start?.hashCode() ?: 0
        result = 31 * result + (end?.hashCode() ?: 0)
        result = 31 * result + (gradientRadius?.hashCode() ?: 0)
        result = 31 * result + (blurRadius?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PESDKFileRadialFocusBlurOptions(start=$start, end=$end, gradientRadius=$gradientRadius, blurRadius=$blurRadius)"
    }


}
