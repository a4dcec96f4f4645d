package api

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Key-value storage calls from Dart, in the style of a Pigeon host API: one message channel per
 * call. A message is the list of the call's arguments; the reply is the list [result] on success, or
 * [error class, message, details] on failure.
 */
interface StorageApi {
    fun get(namespace: String, key: String, callback: (Result<String?>) -> Unit)
    fun put(namespace: String, key: String, value: String?, callback: (Result<Unit>) -> Unit)
    fun remove(namespace: String, key: String, callback: (Result<Unit>) -> Unit)
    fun clear(namespace: String, callback: (Result<Unit>) -> Unit)

    companion object {
        // Each channel name is this prefix plus the call name, e.g.
        // "dev.flutter.pigeon.StorageApi.get". The Dart side must send on the same names.
        const val CHANNEL_PREFIX = "dev.flutter.pigeon.StorageApi."

        private fun wrap(result: Result<Any?>): List<Any?> {
            // Put, remove and clear succeed with Unit, which is sent as null because the codec has
            // no Unit type. Their reply is therefore [null].
            val error = result.exceptionOrNull() ?: return listOf(result.getOrNull()?.takeUnless { it == Unit })
            // A failure reply holds three strings: the exception's simple class name, its
            // toString, and its stack trace.
            return listOf(error.javaClass.simpleName, error.toString(), Log.getStackTraceString(error))
        }

        /** Registers api as the handler of each call's channel on binaryMessenger; null unregisters. */
        @Suppress("UNCHECKED_CAST")
        fun setUp(binaryMessenger: BinaryMessenger, api: StorageApi?) {
            // The api!! inside these lambdas only runs from a handler, and handlers are installed
            // only when api is non-null.
            val handlers: Map<String, (List<Any?>, (Result<Any?>) -> Unit) -> Unit> = mapOf(
                "get" to { args, reply -> api!!.get(args[0] as String, args[1] as String, reply) },
                "put" to { args, reply -> api!!.put(args[0] as String, args[1] as String, args[2] as String?, reply) },
                "remove" to { args, reply -> api!!.remove(args[0] as String, args[1] as String, reply) },
                "clear" to { args, reply -> api!!.clear(args[0] as String, reply) },
            )
            for ((name, handler) in handlers) {
                val channel = BasicMessageChannel(binaryMessenger, CHANNEL_PREFIX + name, StandardMessageCodec.INSTANCE)
                // A null api removes the handler from every one of the four channels.
                if (api == null) {
                    channel.setMessageHandler(null)
                } else {
                    channel.setMessageHandler { message, reply ->
                        try {
                            // A non-list message, a missing argument, a wrong argument type, or a
                            // synchronous throw from api is answered by the catch below as a
                            // failure.
                            handler(message as List<Any?>) { result -> reply.reply(wrap(result)) }
                        } catch (e: Exception) {
                            reply.reply(wrap(Result.failure(e)))
                        }
                    }
                }
            }
        }
    }
}
