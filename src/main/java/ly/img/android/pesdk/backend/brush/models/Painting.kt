package ly.img.android.pesdk.backend.brush.models

import java.util.concurrent.locks.ReentrantLock

/**
 * The strokes of a painting, in the order drawn; a stroke is started, gets its points and is
 * finalized.
 */
class Painting {
    val paintChunks = PaintingChunkList()
    private var currentChunk: PaintChunk? = null

    fun startPaintChunk(brush: Brush): PaintChunk = PaintChunk(brush).also {
        currentChunk = it
        paintChunks.lock()
        paintChunks.add(it)
        paintChunks.unlock()
    }

    /** Adds a point to the stroke started last; nothing when none is open. */
    fun addPoint(x: Float, y: Float) {
        currentChunk?.points?.add(x, y)
    }

    fun finalizePaintChunk() {
        currentChunk = null
    }

    /** The strokes, locked by whoever reads or changes them on another thread. */
    class PaintingChunkList : ArrayList<PaintChunk>() {
        private val lock = ReentrantLock()

        fun lock() = lock.lock()

        fun unlock() = lock.unlock()
    }
}
