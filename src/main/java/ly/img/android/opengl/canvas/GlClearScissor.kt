package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Limits drawing to a rect of the current viewport (the GL scissor test).
 */
class GlClearScissor {
    private val rect = RectF()
    private val context = RectF()

    /**
     * @param rect the area to draw in, in the context's coordinates
     * @param contextRect the area that the viewport shows
     */
    fun set(rect: RectF, contextRect: RectF): GlClearScissor {
        this.rect.set(rect)
        this.context.set(contextRect)
        return this
    }

    /** Turns the scissor on, as a box of whole pixels of the current viewport around the rect. */
    fun enable() {
        val scaleX = GlViewport.width / context.width()
        val scaleY = GlViewport.height / context.height()
        // Rounding outward (floor for left and top, ceil for right and bottom) covers every partly
        // covered pixel. With a context 200 wide and a viewport 100 wide, scale is 0.5, so left 3
        // gives 1 and right 7 gives 4, a width of 3. The top counts from the viewport's first row,
        // where GlRect puts the context's top.
        val left = floor((rect.left - context.left) * scaleX).toInt()
        val top = floor((rect.top - context.top) * scaleY).toInt()
        val right = ceil((rect.right - context.left) * scaleX).toInt()
        val bottom = ceil((rect.bottom - context.top) * scaleY).toInt()
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(left, top, right - left, bottom - top)
    }

    fun disable() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    companion object {
        /** Clears the whole current viewport to the color. */
        @JvmStatic
        fun viewPortClear(r: Float, g: Float, b: Float, a: Float) {
            // glClear obeys the scissor test, so it must be off here, or only the last scissor box
            // would be cleared.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            GLES20.glClearColor(r, g, b, a)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }
}
