package ly.img.android.opengl.canvas

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A [GlRect] with a second set of texture coordinates (a_backgroundTexCoord): where the rect lies
 * on a background, for programs that read the layer below or mark what lies outside an area.
 */
open class GlLayerRect : GlRect() {
    private val backgroundCoordinates = FloatArray(8)

    override val attributeNames = arrayOf(ATTRIBUTE_POSITION, ATTRIBUTE_TEXTURE_COORDINATE, ATTRIBUTE_BACKGROUND_TEXTURE_COORDINATE)
    /**
     * This is the same order as attributeNames, which is also the buffer order: the background
     * coordinates come third, starting at float 16 of the vertex buffer.
     */
    override val attributeData = arrayOf(positions, textureCoordinates, backgroundCoordinates)

    /**
     * Sets the background coordinates: the rect relative to the context rect, its left top 0, its
     * right bottom 1 (outside the context below 0 or above 1).
     *
     * @param shape the rect, in the context's coordinates
     * @param matrix maps the rect's corners first, if given
     */
    @JvmOverloads
    fun setBackgroundTexture(shape: RectF, matrix: Transformation? = null, chunkContextRect: RectF) {
        // The corners follow the order of the positions, so each vertex gets its own background
        // point. Unlike setShape, there is no clip-space mapping and no flip.
        obtainCorners(shape, matrix, backgroundCoordinates)
        toRelative(
            backgroundCoordinates, chunkContextRect.left, chunkContextRect.top,
            chunkContextRect.width(), chunkContextRect.height()
        )
        markChanged()
    }
}
