package ly.img.android.opengl

/**
 * The type of a thread that owns a GL context: code that finds itself on such a thread may call GL
 * directly.
 */
abstract class GlThreadRunner(name: String) : Thread(name)
