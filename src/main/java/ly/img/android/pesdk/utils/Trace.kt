package ly.img.android.pesdk.utils

import android.util.Log

object Trace {
    /**
     * @return the current thread's stack, one frame a line
     */
    @JvmStatic
    fun stackAll(): String = Thread.currentThread().stackTrace.drop(3).joinToString("\n") { "    at $it" }

    @JvmStatic
    fun out(tag: String, message: String) {
        // Logs at debug level under the given tag.
        Log.d(tag, message)
    }
}
