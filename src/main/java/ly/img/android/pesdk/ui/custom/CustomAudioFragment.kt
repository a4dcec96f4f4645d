/*
 * An abstract fragment for custom audio screens that passes audio selection, pause requests and
 * play-state reads and writes on to function properties that the audio composition panel assigns.
 * Until these are assigned, the calls do nothing and the play state reads as STOPPED. The state
 * handler comes from the hosting activity, which must implement ImgLyContext.
 */
package ly.img.android.pesdk.ui.custom

import androidx.fragment.app.Fragment
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.activity.StateHandlerAware

@Suppress("unused")
abstract class CustomAudioFragment : Fragment(), StateHandlerAware {
  enum class PlayState {
    PLAY,
    PAUSED,
    STOPPED
  }

  // Listeners are connected by the audio composition panel; the defaults do nothing.
  internal var audioSelectedListener: (AudioTrackAsset?, Boolean) -> Unit = { _, _ -> }
  /**
   * Read through getPlayerStateListener on every access, so the value is not cached and reflects
   * the panel's player at the moment of reading.
   */
  val audioPlayState: PlayState
    get() {
      return getPlayerStateListener()
    }
  internal var requestPauseListener: () -> Unit = { }
  internal var setPlayerStateListener: (PlayState) -> Unit = { }
  internal var getPlayerStateListener: () -> PlayState = { PlayState.STOPPED }

  abstract fun onReleaseSelectionRequested()
  abstract fun onAudioPanelClosed()

  /**
   * Throws when the fragment has no activity or its activity does not implement ImgLyContext, so
   * read this only while the fragment is attached.
   */
  override val stateHandler: StateHandler
    get() = (activity as? ImgLyContext)?.stateHandler
      ?: throw IllegalStateException("StateHandler only available the fragment is added to its container")

  abstract fun onPauseRequested()

  /**
   * JvmOverloads gives Java callers a one-argument overload in which closePanel is true.
   */
  @JvmOverloads
  fun selectAudio(audioTrackAsset: AudioTrackAsset?, closePanel: Boolean = true) {
    audioSelectedListener(audioTrackAsset, closePanel)
  }

  fun requestPause(): Unit = requestPauseListener()

  fun setAudioPlayState(play: PlayState): Unit = setPlayerStateListener(play)
}
