/*
 * Single-method callback that receives a string message.
 */
package app.analytics

interface MessageListener {
    fun onMessage(message: String)
}
