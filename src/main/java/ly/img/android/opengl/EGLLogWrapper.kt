package ly.img.android.opengl

import android.opengl.GLES20
import android.opengl.GLU
import android.util.Log

/**
 * Logs the errors that GL reports.
 */
object EGLLogWrapper {
    private const val TAG = "GlError"

    /**
     * Reads (and so clears) the pending GL error and logs it.
     *
     * @return the error, GL_NO_ERROR if there was none
     */
    @JvmStatic
    fun readGlError(): Int {
        // glGetError hands out one pending error flag and clears it, so this consumes the error a
        // later check would otherwise see.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "GL error 0x${Integer.toHexString(error)}: ${GLU.gluErrorString(error)}")
        }
        return error
    }
}
