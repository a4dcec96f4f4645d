package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * Takes frames of videos as bitmaps. Generators are pooled: [acquire] one, and close it to hand it
 * back; it keeps its source open for the next request of the same video.
 */
class VideoThumbnailGenerator private constructor() : Closeable {

    /** A requested frame: [result] is null if the video has no frame there. */
    class Result(val source: VideoSource, val timeInMicroseconds: Long, val result: Bitmap?)

    /**
     * The retriever stays open between requests and while the generator is pooled.
     */
    private var retriever: MediaMetadataRetriever? = null
    /**
     * This is the source the retriever is opened on. It is null while none is opened.
     */
    private var openSource: VideoSource? = null

    /**
     * Takes the frame at the sync frame nearest the time, scaled to fit the size, and hands it to
     * [callback].
     */
    @Synchronized
    fun requestThumbnail(source: VideoSource, timeInMicroseconds: Long, width: Int, height: Int, callback: (Result) -> Unit) {
        val bitmap = try {
            val retriever = retrieverFor(source)
            if (width > 0 && height > 0) {
                // A width or height of 0 or less takes the frame at its own size.
                retriever.getScaledFrameAtTime(timeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)
            } else {
                retriever.getFrameAtTime(timeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
        } catch (e: Exception) {
            // Any failure, including a source that can't be opened, gives a null bitmap instead of
            // throwing.
            null
        }
        // The callback always runs, on the calling thread and while the lock is held.
        callback(Result(source, timeInMicroseconds, bitmap))
    }

    private fun retrieverFor(source: VideoSource): MediaMetadataRetriever {
        val current = retriever
        // The open retriever is reused for a source equal to the last one, which means the same
        // Uri.
        if (current != null && openSource == source) return current
        current?.release()
        // This is cleared before the new source is opened. If setDataSource throws, the retriever
        // is not marked as open on it, and the next request replaces it.
        openSource = null
        return MediaMetadataRetriever().also {
            retriever = it
            it.setDataSource(IMGLY.appContext, source.sourceAsUri)
            openSource = source
        }
    }

    override fun close() {
        // The generator goes back to the pool with its retriever still open.
        pool.add(this)
    }

    companion object {
        /**
         * The pool is shared across threads and has no limit. It holds every generator ever
         * closed.
         */
        private val pool = ConcurrentLinkedQueue<VideoThumbnailGenerator>()

        @JvmStatic
        fun acquire(): VideoThumbnailGenerator = pool.poll() ?: VideoThumbnailGenerator()
    }
}
