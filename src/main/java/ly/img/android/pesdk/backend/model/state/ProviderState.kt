package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * Tells views whose images come from a content provider (for example a smart sticker's clock or
 * weather) that the provider has new content.
 */
class ProviderState : ImglyState() {

    /**
     * This is a fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface OnProviderUpdate {
        fun onProviderUpdate(providerName: String)
    }

    private val listeners = WeakCallSet<OnProviderUpdate>()

    fun addProviderUpdateListener(listener: OnProviderUpdate) = listeners.add(listener)

    fun removeProviderUpdateListener(listener: OnProviderUpdate) = listeners.remove(listener)

    /** Called by a provider when its content changed. */
    fun notifyProviderUpdate(providerName: String) = listeners.forEach { it.onProviderUpdate(providerName) }
}
