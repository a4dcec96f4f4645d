package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A quad of four vertices in triangle-strip order: top left, bottom left, top right, bottom right.
 * Each vertex has a position in clip space (a_position) and a texture coordinate (a_texCoord); the
 * data live in a vertex buffer that is uploaded when it changed.
 *
 * @param verticesData the vertices interleaved (x, y, u, v for each), or the positions alone (x, y)
 * @param isStatic true if the data are never changed after creation
 */
open class GlShape @JvmOverloads constructor(
    verticesData: FloatArray = FILL_VIEWPORT_VERTICES_DATA,
    private val isStatic: Boolean = false
) : GlObject() {

    protected val positions = FloatArray(8)
    protected val textureCoordinates = FloatArray(8)

    /** The vertex attributes in buffer order, each two floats a vertex. */
    protected open val attributeNames = arrayOf(ATTRIBUTE_POSITION, ATTRIBUTE_TEXTURE_COORDINATE)
    /**
     * Each array is 8 floats (four vertices of x, y), so attribute i starts at byte i * 32 of the
     * buffer. attributeNames must have the same order.
     */
    protected open val attributeData = arrayOf(positions, textureCoordinates)

    private var bufferHandle = -1
    private var dataChanged = true
    private var buffer: FloatBuffer? = null
    private val enabledLocations = IntArray(MAX_ATTRIBUTES)
    private var enabledCount = 0

    init {
        updateVerticesData(verticesData)
    }

    /**
     * @param verticesData the vertices interleaved (x, y, u, v for each), or the positions alone
     */
    fun updateVerticesData(verticesData: FloatArray) {
        // 16 or more floats are read as interleaved x, y, u, v. Fewer are read as positions only,
        // which leaves the texture coordinates as they were; fewer than 8 throws.
        if (verticesData.size >= 16) {
            for (vertex in 0 until 4) {
                positions[vertex * 2] = verticesData[vertex * 4]
                positions[vertex * 2 + 1] = verticesData[vertex * 4 + 1]
                textureCoordinates[vertex * 2] = verticesData[vertex * 4 + 2]
                textureCoordinates[vertex * 2 + 1] = verticesData[vertex * 4 + 3]
            }
        } else {
            System.arraycopy(verticesData, 0, positions, 0, 8)
        }
        dataChanged = true
    }

    fun updateVerticesData(positions: FloatArray, textureCoordinates: FloatArray) {
        System.arraycopy(positions, 0, this.positions, 0, 8)
        System.arraycopy(textureCoordinates, 0, this.textureCoordinates, 0, 8)
        dataChanged = true
    }

    protected fun markChanged() {
        dataChanged = true
    }

    /** Uses the program and binds the shape's vertex data to its attributes. */
    fun enable(program: GlProgram) {
        program.use()
        val arrays = attributeData
        // A buffer is made on first use and again after onRelease. A new buffer holds no data, so
        // the upload is forced.
        if (bufferHandle == -1) {
            val handles = IntArray(1)
            GLES20.glGenBuffers(1, handles, 0)
            bufferHandle = handles[0]
            dataChanged = true
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle)
        if (dataChanged) {
            // The direct buffer is kept while the attribute count stays the same: two arrays need
            // 16 floats (64 bytes), GlLayerRect's three need 24 (96 bytes).
            val floats = buffer?.takeIf { it.capacity() == arrays.size * 8 }
                ?: ByteBuffer.allocateDirect(arrays.size * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            floats.clear()
            for (array in arrays) floats.put(array)
            // The flip sets position 0 and the limit to the data end, so glBufferData reads from
            // the start.
            floats.flip()
            buffer = floats
            GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER, floats.capacity() * 4, floats,
                if (isStatic) GLES20.GL_STATIC_DRAW else GLES20.GL_DYNAMIC_DRAW
            )
            dataChanged = false
        }
        enabledCount = 0
        attributeNames.forEachIndexed { index, name ->
            val location = program.getAttribute(name)
            // Attributes the program does not declare get -1 and are skipped. For example, a plain
            // program ignores a_backgroundTexCoord.
            if (location >= 0) {
                GLES20.glEnableVertexAttribArray(location)
                // Stride 0 means tightly packed pairs; the last argument is a byte offset into the
                // bound buffer.
                GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, index * 8 * 4)
                // Only attributes enabled here are disabled again by disable(), which keeps other
                // programs' attribute state unchanged.
                enabledLocations[enabledCount++] = location
            }
        }
    }

    /** Draws the quad with the program given to [enable]. */
    fun draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    fun disable() {
        for (i in 0 until enabledCount) {
            GLES20.glDisableVertexAttribArray(enabledLocations[i])
        }
        enabledCount = 0
        // Unbinding keeps later attribute pointers from being read as offsets into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    override fun onRelease() {
        // With the handle back at -1, the next enable makes a new buffer in the current context
        // and uploads the data again.
        if (bufferHandle != -1) {
            GLES20.glDeleteBuffers(1, intArrayOf(bufferHandle), 0)
            bufferHandle = -1
        }
    }

    companion object {
        const val ATTRIBUTE_POSITION = "a_position"
        const val ATTRIBUTE_TEXTURE_COORDINATE = "a_texCoord"
        const val ATTRIBUTE_BACKGROUND_TEXTURE_COORDINATE = "a_backgroundTexCoord"
        /**
         * This is the size of enabledLocations; a shape with more attribute names would overflow
         * it.
         */
        private const val MAX_ATTRIBUTES = 4

        /**
         * The whole viewport, the texture's first row on the viewport's first row (clip y -1), so a
         * texture is copied into a frame buffer row by row.
         */
        @JvmField
        val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(
            -1f, 1f, 0f, 1f,
            -1f, -1f, 0f, 0f,
            1f, 1f, 1f, 1f,
            1f, -1f, 1f, 0f
        )

        /**
         * The whole viewport, the texture's first row at the top of the viewport (clip y 1), so a
         * texture whose first row is its top is shown upright on screen.
         */
        @JvmField
        val FILL_VIEWPORT_VERTICES_DATA_VERTICAL_FLIPPED = floatArrayOf(
            -1f, 1f, 0f, 0f,
            -1f, -1f, 0f, 1f,
            1f, 1f, 1f, 0f,
            1f, -1f, 1f, 1f
        )

        /** The positions alone of the whole viewport. */
        @JvmField
        val FILL_STAGE_VERTICES_CORDS = floatArrayOf(
            -1f, 1f,
            -1f, -1f,
            1f, 1f,
            1f, -1f
        )
    }
}
