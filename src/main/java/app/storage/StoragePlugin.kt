/*
 * Bridges Flutter storage calls to per-namespace Store objects on Android. onAttachedToEngine must
 * run first: it captures the application context that getStore needs and registers this instance
 * as the StorageApi handler, and detaching unregisters it. Each of the four operations resolves
 * its namespace's Store, does one action, and reports success or the caught exception through the
 * callback rather than throwing.
 */
package app.storage

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import api.StorageApi

class StoragePlugin : FlutterPlugin, StorageApi {

    /**
     * Set in onAttachedToEngine; reading it earlier throws, and the operation's catch reports that
     * as a failure.
     */
    private lateinit var context : Context

    /** Stores already opened, by namespace **/
    private val stores: MutableMap<String, Store> = mutableMapOf()

    /** Returns the cached store for the namespace, creating it on first use **/
    private fun getStore(namespace: String): Store {
        return if (stores.containsKey(namespace)) {
            stores[namespace]!!
        } else {
            // Only the first call for a namespace builds a Store; later calls, such as get then
            // put on "a", reuse that instance.
            val store = Store(context, namespace)
            stores[namespace] = store
            store
        }
    }

    override fun remove(namespace: String, key: String, callback: (Result<Unit>) -> Unit) {
        try {
            getStore(namespace).remove(key)
            callback(Result.success(Unit))
        } catch (e: Exception) {
            callback(Result.failure(e))
        }
    }

    override fun get(namespace: String, key: String, callback: (Result<String?>) -> Unit) {
        try {
            val data = getStore(namespace).get(key)
            callback(Result.success(data))
        } catch (e: Exception) {
            callback(Result.failure(e))
        }
    }

    override fun put(namespace: String, key: String, value: String?, callback: (Result<Unit>) -> Unit) {
        try {
            getStore(namespace).put(key, value)
            callback(Result.success(Unit))
        } catch (e: Exception) {
            callback(Result.failure(e))
        }
    }

    override fun clear(namespace: String, callback: (Result<Unit>) -> Unit) {
        try {
            getStore(namespace).clear()
            callback(Result.success(Unit))
        } catch (e: Exception) {
            callback(Result.failure(e))
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        StorageApi.setUp(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        StorageApi.setUp(binding.binaryMessenger, null)
    }
}
