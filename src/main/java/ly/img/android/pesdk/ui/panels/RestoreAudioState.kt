/*
 * Runs on the main thread after the audio panel detaches. Unless changes are reverted, it writes
 * the captured track into the audio overlay from time zero, then returns to the main menu or
 * rewinds and resumes the video. Finally it unmutes the video.
 */
package ly.img.android.pesdk.ui.panels

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset

/**
 * Applies the chosen audio track after the panel closes and resumes the video state.
 */
internal class RestoreAudioState(
        private val revertChanges: Boolean,
        private val panel: AudioGalleryToolPanel,
        private val audioAsset: AudioTrackAsset?,
        private val videoIsPlayed: Boolean
) : () -> Unit {
    override operator fun invoke() {
        if (!revertChanges) {
            with(panel) {
                audioComposition.startInNanoseconds = 0L
                audioComposition.audioOverlay = audioAsset
                audioComposition.setAudioLevel(0f)
            }
        }
        // Reads the overlay as it is now, so a revert keeps whatever overlay was set before.
        if (panel.audioComposition.audioOverlay == null) {
            panel.menuState.openMainMenu()
        } else {
            panel.videoState.seekTimeInNano = 0
            if (videoIsPlayed) {
                panel.videoState.startVideo()
            }
        }
        panel.trimSettings.isMuted = false
    }
}
