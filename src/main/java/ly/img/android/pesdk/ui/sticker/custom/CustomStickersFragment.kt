package ly.img.android.pesdk.ui.sticker.custom

import androidx.fragment.app.Fragment
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * Base Class for custom sticker Providers.
 * Implement own version of this class to provide functionality for your own custom sticker options.
 *
 */
abstract class CustomStickersFragment : Fragment() {
    /**
     * Implement the [CustomStickerSelectedListener] interface.
     * Set this property  by this class to call the [CustomStickerSelectedListener.onStickerSelected].
     */
    var stickerSelectedListener: CustomStickerSelectedListener = object : CustomStickerSelectedListener {
        // Default no-op listener, so the fragment can report a selection before a real listener is
        // set.
        override fun onStickerSelected(sticker: ImageSource) {
            // do nothing
        }
    }

    /**
     * Callback indicating that the sticker panel was closed.
     */
    open fun onStickerPanelClosed() {
        // do nothing
    }
}
