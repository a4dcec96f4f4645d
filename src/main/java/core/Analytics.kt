package core

import android.content.Context

/**
 * The analytics core of one application: events posted to its sink are kept, in order, for sending.
 */
@Suppress("UNUSED_PARAMETER")
class Analytics(context: Context) {
    private val sink = EventSink()

    fun eventSink(): EventSink? = sink

    class EventSink {
        /**
         * Guarded by itself. The events getter hands out a copy made under the lock, so readers
         * can iterate while others post.
         */
        private val posted = mutableListOf<Any>()

        /** The events posted so far, oldest first. */
        val events: List<Any>
            get() = synchronized(posted) { posted.toList() }

        fun post(event: Any) {
            synchronized(posted) {
                posted += event
            }
        }
    }
}
