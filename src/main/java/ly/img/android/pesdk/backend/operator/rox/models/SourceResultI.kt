/*
 * Read view of a step result: nativeType names the form that was stored, or None when empty, while
 * asBitmap and asGlTexture return either form.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

interface SourceResultI : Recyclable {
    val nativeType: Type

    val isDirtySource: Boolean
    val isComplete: Boolean

    fun asBitmap(): Bitmap
    fun asGlTexture(): GlTexture

    val byteSize: Int

    enum class Type {
        None,
        Bitmap,
        GlTexture
    }
}
