package ly.img.android.opengl.canvas

import android.opengl.GLES20

/**
 * The GL viewport as a stack per GL thread: [enable] sets a new viewport and [disable] restores the
 * one before it, so code that draws into a frame buffer can give the surrounding target its
 * viewport back. Shapes and scissors that are placed "in the viewport" read its size here.
 */
object GlViewport {
    /**
     * Each thread keeps its own stack, because each GL thread has its own context and viewport.
     */
    private val stack = ThreadLocal.withInitial { ArrayDeque<IntArray>() }

    /** Width of the current viewport, 0 if none is set on this thread. */
    @JvmStatic
    val width: Int get() = stack.get().lastOrNull()?.get(0) ?: 0

    /** Height of the current viewport, 0 if none is set on this thread. */
    @JvmStatic
    val height: Int get() = stack.get().lastOrNull()?.get(1) ?: 0

    @JvmStatic
    fun enable(width: Int, height: Int) {
        stack.get().addLast(intArrayOf(width, height))
        GLES20.glViewport(0, 0, width, height)
    }

    @JvmStatic
    fun disable() {
        val viewports = stack.get()
        // Popping an empty stack does nothing. When the last entry goes, the GL viewport is left
        // unchanged.
        viewports.removeLastOrNull()
        viewports.lastOrNull()?.also { GLES20.glViewport(0, 0, it[0], it[1]) }
    }
}
