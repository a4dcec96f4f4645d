package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * Fluent builder view of a request; each setter returns the same instance for chaining.
 */
interface RequestI : Recyclable {

    fun setTransformation(matrix: Transformation): RequestI

    fun concatTransformation(matrix: Transformation): RequestI

    /**
     * Sets sampling to the inverse of scale, so scale 0.5 means sampling 2.
     */
    fun setSourceScale(scale: Float): RequestI
    fun setSourceSampling(sourceSampling: Float): RequestI
    fun setIsPreviewMode(isPreviewMode: Boolean): RequestI


    /**
     * Set the region of the source image
     */
    fun setRegion(rect: MultiRect): RequestI

    /**
     * Set the region of the source image
     */
    fun setRegion(left: Float, top: Float, right: Float, bottom: Float): RequestI

    /**
     * Set the region and the sampling of the source image
     */
    fun setRegion(rect: MultiRect, sourceSampling: Float, margin: Int): RequestI
    /**
     * Set the region and the sampling of the source image
     */
    fun setRegion(left: Float, top: Float, right: Float, bottom: Float, sourceSampling: Float, margin: Int): RequestI

    /**
     * Read-only view of the same object, no copy.
     */
    fun asRequested(): Requested
}
