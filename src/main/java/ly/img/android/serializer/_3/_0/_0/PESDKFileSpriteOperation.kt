/*
 * Sprite operation whose type is fixed to "sprite". Its options start as an empty
 * PESDKFileSpriteOptions, so a new instance already holds an empty sprite list.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * Adds multiple floating objects like stickers or drawings to the result image.
 *
*/
class PESDKFileSpriteOperation : PESDKFileOperation() {
    @Required
    override var type: String = "sprite"
    @Required
    var options: PESDKFileSpriteOptions =PESDKFileSpriteOptions()

    /**
     * Equality here does not consult the superclass; only type and options are compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PESDKFileSpriteOperation

        if (type != other.type) return false
        if (options != other.options) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + options.hashCode()
        return result
    }

    override fun toString(): String {
        return "PESDKFileSpriteOperation(type='$type', options=$options)"
    }


}
