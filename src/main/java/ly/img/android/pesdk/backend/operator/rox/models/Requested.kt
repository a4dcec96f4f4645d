/*
 * Read-only view of a request: the source region and its position in sampled texture units, the
 * transformation, sampling, output pixel size and preview flag.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

interface Requested : Recyclable {
    val inTextureRegion: MultiRect
    val region: MultiRect
    val transformation: Transformation
    val sourceSample: Float
    val width: Int
    val height: Int
    val isPreviewMode: Boolean
}
