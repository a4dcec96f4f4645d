package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

/**
 * Calls its callback on the main thread once a time-out has passed; setting a new time-out
 * before then replaces the pending one.
 */
class TimeOutObject<T> {
    interface Callback<T> {
        fun onTimeOut(rawCallback: T)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: Callback<T>? = null
    private var value: T? = null
    /**
     * Reads the callback and value when it fires, so the latest ones set are used.
     */
    private val task = Runnable {
        @Suppress("UNCHECKED_CAST")
        callback?.onTimeOut(value as T)
    }

    fun setCallback(callback: Callback<T>): TimeOutObject<T> {
        this.callback = callback
        return this
    }

    fun setTimeOut(timeOutInMilliseconds: Int, value: T) {
        this.value = value
        // Drops the pending run so only the latest time-out fires.
        handler.removeCallbacks(task)
        handler.postDelayed(task, timeOutInMilliseconds.toLong())
    }
}
