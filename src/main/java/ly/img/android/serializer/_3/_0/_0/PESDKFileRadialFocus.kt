/*
 * Radial variant of the focus options, with its type string fixed to "radial" and its settings
 * held in a PESDKFileRadialFocusOptions.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileRadialFocus : PESDKFileFocusOptions() {

    @Required
    override var type: String = "radial"
    /**
     * options is lateinit, so equals, hashCode and toString throw until it is assigned.
     */
    lateinit var options: PESDKFileRadialFocusOptions

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        // Superclass equality is checked first, and hashCode likewise starts from
        // super.hashCode(), which keeps the two consistent.
        if (!super.equals(other)) return false

        other as PESDKFileRadialFocus

        if (type != other.type) return false
        if (options != other.options) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + options.hashCode()
        return result
    }

    override fun toString(): String {
        return "PESDKFileRadialFocus(type='$type', options=$options)"
    }


}
