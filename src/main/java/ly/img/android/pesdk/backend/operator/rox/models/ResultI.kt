/*
 * Writable side of a step result: it stores a Bitmap or GlTexture, sets the completeness and
 * dirty-source flags, and exposes the read view through asSourceResult.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

interface ResultI : Recyclable {

    var isDirtySource: Boolean

    var isComplete: Boolean

    fun setResult(result: GlTexture): ResultI

    fun setResult(result: Bitmap): ResultI

    fun asSourceResult(): SourceResultI

    fun hasResult(): Boolean

    val byteSize: Int
}
