/*
 * Describes what a pipeline step asks of its source: a region, a transformation, a preview flag
 * and a sampling factor, held in pooled, reusable instances. Request is both the read view
 * Requested and the builder RequestI, and each setter returns this for chaining.
 * generateSourceRequest copies another request and keeps that request's effective sampling as an
 * inherited factor, so sampling multiplies along a chain of requests. Every setRegion overload
 * recomputes inTextureRegion, the region expressed in sampled pixel units.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation

class Request private constructor() : Requested, RequestI {

    override var alsoRecyclable: Recyclable? = null
    /**
     * Effective sampling of the request copied in by set(); it is multiplied into sourceSample,
     * and onRecycle resets it to 1.
     */
    private var preStepSourceSample = 1f

    override var region: MultiRect = MultiRect.permanent()
    override var transformation: Transformation = Transformation.permanent()
        private set
    override var isPreviewMode: Boolean = true
        private set

    // Own sampling, combined with the sampling taken over from the previous step
    override var sourceSample: Float = 1f
        get() = field * preStepSourceSample
    override val inTextureRegion = MultiRect.permanent()

    init {
        // Puts a new instance into the same state that onRecycle gives a reused one, so fresh and
        // pooled objects start out alike.
        onRecycle()
    }

    /**
     * Output size in sampled pixels, rounded to the nearest integer: a region 1001 wide at
     * sourceSample 2 gives 500.5, which rounds to 501.
     */
    override val width get() = (region.width / sourceSample).roundToInt()
    override val height get() = (region.height / sourceSample).roundToInt()

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (Request::class.java != other?.javaClass) {
            return false
        }

        val otherRequest = other as Request

        return when {
            region != otherRequest.region -> false
            isPreviewMode != otherRequest.isPreviewMode -> false
            transformation != otherRequest.transformation -> false
            // inTextureRegion is not compared; effective and inherited sampling use a
            // tolerance because they come from float arithmetic.
            Math.abs(sourceSample - otherRequest.sourceSample) > 0.0001f -> false
            Math.abs(preStepSourceSample - otherRequest.preStepSourceSample) > 0.0001f -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        // sourceSample and inTextureRegion are not part of the hash.
        var result: Int = 31 + preStepSourceSample.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + transformation.hashCode()
        result = 31 * result + isPreviewMode.hashCode()
        return result
    }

    override fun onRecycle() {
        isPreviewMode = false
        sourceSample = 1f
        preStepSourceSample = 1f
        transformation.reset()
        region.reset()
        updateInTextureRegion()
    }

    override fun recycle() {
        Companion.recycle(this)
    }

    /**
     * Copies the region, preview flag and transformation, and stores the other request's effective
     * sourceSample as the inherited factor. This request's own sampling factor is left unchanged.
     */
    fun set(request: Requested) {
        region.set(request.region)
        isPreviewMode = request.isPreviewMode
        transformation.set(request.transformation)

        preStepSourceSample = request.sourceSample
    }

    override fun setRegion(rect: MultiRect): RequestI {
        region.set(rect)

        updateInTextureRegion()
        return this
    }

    override fun setRegion(rect: MultiRect, sourceSampling: Float, margin: Int): RequestI {
        // After this assignment, sourceSample reads as sourceSampling times the inherited factor.
        // The margin is given in sampled pixels and converted to source units by that product:
        // margin 10 at sampling 2 with inherited factor 1 passes 20 to addMargin.
        sourceSample = sourceSampling

        region.set(rect)
        region.addMargin(margin * sourceSample)

        updateInTextureRegion()
        return this
    }

    override fun setRegion(left: Float, top: Float, right: Float, bottom: Float, sourceSampling: Float, margin: Int): RequestI {
        sourceSample = sourceSampling

        region.set(left, top, right, bottom)
        region.addMargin(margin * sourceSample)

        updateInTextureRegion()
        return this
    }

    override fun setRegion(left: Float, top: Float, right: Float, bottom: Float): RequestI {
        region.set(left, top, right, bottom)

        updateInTextureRegion()
        return this
    }

    /**
     * s and t are the region size divided by the rounded output size, so they equal sourceSample
     * up to rounding. Example: a region 0..1000 wide at sourceSample 2 gives width 500 and s = 2,
     * so inTextureRegion runs from left 0 to right 500.
     */
    private fun updateInTextureRegion() {
        val s: Float = region.width / width
        val t: Float = region.height / height

        inTextureRegion.also { inRect ->
            inRect.top = region.top / t
            inRect.left = region.left / s
            inRect.right = region.right / s
            inRect.bottom = region.bottom / t
        }
    }

    override fun setIsPreviewMode(isPreviewMode: Boolean): RequestI {
        this.isPreviewMode = isPreviewMode
        return this
    }


    override fun setSourceSampling(sourceSampling: Float): RequestI {
        sourceSample = sourceSampling
        return this
    }


    override fun setSourceScale(scale: Float): RequestI {
        // Scale is the inverse of sampling: scale 0.5 stores 2, which halves width and height.
        sourceSample = 1f / scale
        return this
    }


    override fun setTransformation(matrix: Transformation): RequestI {
        transformation.set(matrix)
        return this
    }


    override fun concatTransformation(matrix: Transformation): RequestI {
        // Combines matrix with the current transformation through postConcat, whereas
        // setTransformation replaces the current transformation.
        transformation.postConcat(matrix)
        return this
    }

    override fun asRequested(): Requested {
        return this
    }

    override fun toString(): String {
        return "" +
                "Request(" +
                "preStepSourceSample=$preStepSourceSample, " +
                "region=$region, " +
                "isPreviewMode=$isPreviewMode, " +
                "inTextureRegion=$inTextureRegion, " +
                "transformation=$transformation, " +
                ")"
    }

    companion object : Recycler<Request>(1000, {
        Request()
    }) {
        // Takes an instance from the pool and copies dependOn into it, so any sampling set on it
        // later multiplies with dependOn's effective sampling.
        fun generateSourceRequest(dependOn: Requested): Request {
            val request = obtain()

            request.set(dependOn)

            return request
        }
    }
}
