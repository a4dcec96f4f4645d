package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The audio gallery's state while it is open: the shown category and the track chosen (previewed)
 * but not yet added as the overlay.
 */
class UiStateAudio : ImglyState() {
    /** Position of the shown category in the category list. */
    var selectedCategory = 0

    /** The chosen track, or null for none. */
    var selectedAudioTrackAsset: AudioTrackAsset? = null
}
