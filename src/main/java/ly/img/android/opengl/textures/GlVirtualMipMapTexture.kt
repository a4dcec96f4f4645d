package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler

/**
 * A mip map of a region of virtualWidth x virtualHeight pixels in up to [MAX_LOD_COUNT] frame
 * buffers: level i holds the region downsampled by 2^i plus a margin on every side. The user fills
 * the levels and [lodRectValues]: for level i at 4 * i its width, height, margin and twice the
 * margin, in the level's pixels. Programs that read it bind every level at once.
 */
class GlVirtualMipMapTexture : GlObject() {

    /** How a program reads the levels. */
    enum class VirtualTextureType {
        /** One sampler a level; the program picks the level's sampler. */
        TEXTURE_CHOICE
    }

    /** The margin around each level, in its pixels. */
    var offset = 0
    /** The exponent of the largest downsampling step the margins are made for. */
    var lodSteps = 0
    /** The number of levels in use, 1..[MAX_LOD_COUNT]. */
    var lodCount = 1
    var virtualWidth = 1
    var virtualHeight = 1
    /** Region pixels per virtual pixel. */
    var samplingX = 1f
    var samplingY = 1f

    val width: Int get() = virtualWidth
    val height: Int get() = virtualHeight

    /**
     * Level i sits at indices 4i to 4i+3: level 2 at 8 to 11.
     */
    val lodRectValues = IntArray(MAX_LOD_COUNT * 4)

    /**
     * All MAX_LOD_COUNT buffers are made up front. Only the first lodCount are bound.
     */
    val frameBuffers = Array(MAX_LOD_COUNT) { GlFrameBufferTexture() }

    /** Covers the viewport: copies a texture into the level that is recording. */
    val mipMapShape = GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true)
    val copyProgram = GlProgramShapeDraw()

    /**
     * Binds the levels in use to the texture units GL_TEXTURE0 + i and points the samplers at them.
     *
     * @param samplerHandles the uniform handle of each level's sampler
     */
    fun bindTextures(samplerHandles: IntArray) {
        // Binds no more levels than handles given. Level i always goes to unit i, so the program's
        // sampler i reads level i. Eight levels fit the eight fragment texture units GL ES 2.0
        // guarantees.
        for (i in 0 until minOf(lodCount, samplerHandles.size)) {
            frameBuffers[i].bindTexture(samplerHandles[i], GLES20.GL_TEXTURE0 + i)
        }
    }

    /** What one level of the mip map holds: its size, its margins and the region it shows. */
    class StepInfo private constructor() : Recyclable {
        override var alsoRecyclable: Recyclable? = null

        var xRes = 0
        var yRes = 0
        var offsetTop = 0
        var offsetLeft = 0
        var offsetRight = 0
        var offsetBottom = 0
        var sourceSample = 1f
        var relativeOffsetTop = 0f
        var relativeOffsetLeft = 0f
        var relativeOffsetRight = 0f
        var relativeOffsetBottom = 0f
        /**
         * Permanent: the rect stays with this StepInfo across pool reuse.
         */
        val region: MultiRect = MultiRect.permanent()

        override fun recycle() = pool.recycle(this)

        companion object {
            private val pool = Recycler(8) { StepInfo() }

            @JvmStatic
            fun obtain(): StepInfo = pool.obtain()
        }
    }

    companion object {
        const val MAX_LOD_COUNT = 8
    }
}
