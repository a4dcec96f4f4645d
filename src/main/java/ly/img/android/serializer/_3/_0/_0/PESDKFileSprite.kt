/*
 * Base type for sprites, carrying a type string, with an enum that ties each type string to its
 * concrete subclass. fromValue reads the "type" entry of a parsed map, finds the matching constant
 * and passes the whole map to the FileMapper reader for that subclass.
 */
package ly.img.android.serializer._3._0._0

import java.lang.reflect.InvocationTargetException
import java.util.Locale

import kotlin.reflect.KClass

import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.Required

open class PESDKFileSprite{
    @Required
    open var type: String = ""

    /**
     * All available types of sprites.
     */
    enum class SpriteType(val value: String, val clazz: KClass<out PESDKFileSprite>) {
        STICKER("sticker", PESDKFileStickerSprite::class),
        TEXT("text", PESDKFileTextSprite::class),
        TEXT_DESIGN("textdesign", PESDKFileTextDesignSprite::class),
        BRUSH("brush", PESDKFileBrushSprite::class),
        OVERLAY("overlay", PESDKFileOverlaySprite::class),
        FRAME("frame", PESDKFileFrameSprite::class);

        override fun toString(): String = value
    }

    companion object {
        @JvmStatic
        @Throws(IllegalAccessException::class, InvocationTargetException::class)
        fun fromValue(value: Map<String, Any?>): PESDKFileSprite?{
            // A non-string "type" throws ClassCastException. A missing type reaches the search as
            // null and matches no constant. The type is lowercased with Locale.ROOT, so "Sticker"
            // selects STICKER, and unknown types return null.
            val type = value["type"] as String?
            return type?.lowercase(Locale.ROOT).let { typeValue ->
                SpriteType.values().find{ it.value == typeValue }
                        ?.let { FileMapper.getReader(it.clazz.java).readObjectMap(value) }
            }
        }

    }




}
