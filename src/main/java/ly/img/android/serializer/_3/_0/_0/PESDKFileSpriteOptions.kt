/*
 * Keeps a sprite operation's sprites in a mutable list and exposes them as an array property.
 * addSprite appends one sprite and returns the same instance, so calls can be chained.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * Options for sprite operations.
 *
*/
class PESDKFileSpriteOptions : PESDKFileOperation.Options {


    private val spriteListDummy: java.util.ArrayList<PESDKFileSprite> = java.util.ArrayList<PESDKFileSprite>()
    /**
     * Each read builds a new array, so changing the returned array leaves the stored sprites
     * unchanged. Assigning an array replaces all previous entries.
     */
    @Required
    var sprites: Array<PESDKFileSprite>
        get() = spriteListDummy.toTypedArray()
        set(value){
            spriteListDummy.clear()
            value.forEach{ list->
            spriteListDummy.add(list);
            }
        }

    fun addSprite(sprite:PESDKFileSprite?):PESDKFileSpriteOptions{
        // A null sprite is skipped rather than added.
        sprite ?.let{
            spriteListDummy.add(it)
        }
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PESDKFileSpriteOptions

        if (!sprites.contentEquals(other.sprites)) return false

        return true
    }

    override fun hashCode(): Int {
        return spriteListDummy.hashCode()
    }

    override fun toString(): String {
        return "PESDKFileSpriteOptions(sprites=${sprites.contentToString()})"
    }


}
