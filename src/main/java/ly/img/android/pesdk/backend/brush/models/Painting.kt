package ly.img.android.pesdk.backend.brush.models

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.backend.model.state.manager.Revertible

/**
 * The strokes of a painting, in the order drawn; a stroke is started, gets its points and is
 * finalized. A saved state is the list of strokes, so an undo takes back the strokes added since.
 */
class Painting : Revertible, Parcelable {
    val paintChunks = PaintingChunkList()
    private var currentChunk: PaintChunk? = null

    /**
     * The new stroke becomes the one that addPoint extends. It is appended under the list's lock
     * so that another thread reading the list does not see it change halfway.
     */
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
        // Later addPoint calls are ignored until the next stroke starts. The stroke stays in
        // paintChunks.
        currentChunk = null
    }

    /**
     * The list is copied, so strokes added later are not in the saved state. The chunk objects are
     * shared, not copied.
     */
    override fun createSaveState(): Any = ArrayList<PaintChunk>(paintChunks)

    override fun revertState(saveState: Any?) {
        paintChunks.lock()
        paintChunks.clear()
        @Suppress("UNCHECKED_CAST")
        (saveState as? List<PaintChunk>)?.let { paintChunks.addAll(it) }
        paintChunks.unlock()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        paintChunks.lock()
        dest.writeTypedList(paintChunks)
        paintChunks.unlock()
    }

    /** The strokes, locked by whoever reads or changes them on another thread. */
    class PaintingChunkList : ArrayList<PaintChunk>() {
        private val lock = ReentrantLock()

        fun lock() = lock.lock()

        fun unlock() = lock.unlock()
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Painting> {
            override fun createFromParcel(source: Parcel) = Painting().also { source.readTypedList(it.paintChunks, PaintChunk.CREATOR) }
            override fun newArray(size: Int) = arrayOfNulls<Painting>(size)
        }
    }
}
