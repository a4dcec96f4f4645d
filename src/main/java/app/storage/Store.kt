package app.storage

import android.content.Context

/**
 * One namespace of string values, kept in the shared preferences file of that namespace.
 */
class Store(context: Context, namespace: String) {
    /**
     * Each namespace has its own file, e.g. namespace "auth" uses "storage.auth". So clear()
     * empties only this namespace.
     */
    private val preferences = context.getSharedPreferences("storage.$namespace", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        // apply() writes to disk in the background, but reads in this process see the change at
        // once.
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
