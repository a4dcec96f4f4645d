package ly.img.android.opengl.canvas

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A rectangle placed in a context: [setShape] maps a rect, given in the coordinates of a context
 * rect (a region of the image, a stage), into clip space, the context's top on the first row of the
 * target. The texture coordinates span the whole texture, its first row at the rect's top, unless
 * [setTexture] sets them.
 */
open class GlRect @JvmOverloads constructor(
    verticesData: FloatArray = FILL_VIEWPORT_VERTICES_DATA_VERTICAL_FLIPPED,
    isStatic: Boolean = false
) : GlShape(verticesData, isStatic) {

    /**
     * A scratch array reused by setShape and setTexture; no call keeps its content.
     */
    private val corners = FloatArray(8)

    /**
     * @param shape the rect, in the context's coordinates
     * @param matrix maps the rect's corners first, if given
     * @param chunkContextRect the area that the viewport shows
     * @param flipVertical mirror the result in the viewport, top to bottom
     */
    @JvmOverloads
    fun setShape(shape: RectF, matrix: Transformation? = null, chunkContextRect: RectF, flipVertical: Boolean = false) {
        obtainCorners(shape, matrix, corners)
        toRelative(corners, chunkContextRect.left, chunkContextRect.top, chunkContextRect.width(), chunkContextRect.height())
        for (i in 0 until 8) {
            // Maps 0..1 to clip space -1..1. With a context 0..200 wide, a left edge at 50 gives
            // 0.25 and so -0.5. The context's top becomes clip y -1, the viewport's first row.
            positions[i] = corners[i] * 2f - 1f
        }
        if (flipVertical) {
            // Odd indices are the y values.
            for (i in 1 until 8 step 2) positions[i] = -positions[i]
        }
        markChanged()
    }

    /** The rect in a context of the given size whose origin is 0, 0. */
    fun setShape(shape: RectF, matrix: Transformation?, contextWidth: Int, contextHeight: Int) {
        // The rect comes from a pool and goes back after use; setShape keeps only the computed
        // positions.
        val context = MultiRect.obtain(0, 0, contextWidth, contextHeight)
        setShape(shape, matrix, context)
        context.recycle()
    }

    /**
     * The rect in the pixels of the current viewport ([GlViewport]), after mapping its corners with
     * the transformation if one is given.
     */
    @JvmOverloads
    fun setShapeInViewport(shape: RectF, transformation: Transformation? = null) {
        setShape(shape, transformation, GlViewport.width, GlViewport.height)
    }

    /**
     * Sets the texture coordinates to a part of the texture.
     *
     * @param textureRect the part, in texture pixels
     * @param matrix maps the part's corners first, if given
     */
    fun setTexture(textureRect: RectF, matrix: Transformation?, textureWidth: Int, textureHeight: Int) {
        obtainCorners(textureRect, matrix, corners)
        toRelative(corners, 0f, 0f, textureWidth.toFloat(), textureHeight.toFloat())
        // Texture coordinates are fractions of the texture: a left edge at 64 in a texture 256
        // wide gives 0.25.
        System.arraycopy(corners, 0, textureCoordinates, 0, 8)
        markChanged()
    }

    companion object {
        /** Writes the corners top left, bottom left, top right, bottom right, mapped by the matrix. */
        internal fun obtainCorners(rect: RectF, matrix: Transformation?, out: FloatArray) {
            // The order is the triangle-strip order that GlShape draws.
            out[0] = rect.left; out[1] = rect.top
            out[2] = rect.left; out[3] = rect.bottom
            out[4] = rect.right; out[5] = rect.top
            out[6] = rect.right; out[7] = rect.bottom
            matrix?.mapPoints(out)
        }

        /** Makes the points relative to the context: its left top 0, its right bottom 1. */
        internal fun toRelative(points: FloatArray, left: Float, top: Float, width: Float, height: Float) {
            for (i in points.indices step 2) {
                // A zero width or height gives infinite or NaN coordinates.
                points[i] = (points[i] - left) / width
                points[i + 1] = (points[i + 1] - top) / height
            }
        }
    }
}
