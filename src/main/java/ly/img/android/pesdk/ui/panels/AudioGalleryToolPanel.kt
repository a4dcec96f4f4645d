/*
 * Lets the user browse audio track categories and their tracks, preview a choice through the
 * panel's own AudioSourcePlayer, and host a custom audio fragment for each custom category.
 * preAttach binds the views, and onAttached wires both list adapters to uiConfig.audioTrackLists,
 * replays the stored category click and mutes trimSettings. onItemClick then routes category,
 * custom-category and track taps, all sharing uiStateAudio.selectedCategory and
 * selectedAudioTrackAsset. On detach the preview is cleared and the chosen asset is handed to
 * RestoreAudioState, which runs on the main thread once the video's playing flag has been read in
 * the background.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.custom.CustomAudioFragment
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.panels.item.CustomAudioTrackCategoryItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.widgets.DraggableExpandView
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * @suppress
 */
open class AudioGalleryToolPanel @Keep constructor(
        stateHandler: StateHandler) : AbstractToolPanel(stateHandler), DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback {

    /**
     * @return Return ToolPanel requirement feature
     */
    final override fun feature(): Feature {
        return Feature.AUDIO
    }

    /**
     * @return the settings classes tracked in the history, none for this tool
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> {
        return emptyArray()
    }

    /**
     * May be null when the layout has no expandView; createShowAnimator then animates
     * audioListView instead and the open() calls are skipped.
     */
    private var expandView: DraggableExpandView? = null

    override fun getLayoutResource(): Int {
        return LAYOUT
    }

    /**
     * Return true if you allow that we ask if we should revert your changes.
     * Useful for Tools that have overlays or dialogs you can cancel.
     *
     * @return true if you allow that we ask if we should revert your changes.
     */
    override fun isCancelable(): Boolean {
        return true
    }

    override fun createExitAnimator(panelView: View): Animator {
        val animator = AnimatorSet()

        animator.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, audioListView.height.toFloat())
        )

        animator.addListener(SetHardwareAnimatedViews(panelView))
        animator.duration = 300
        return animator
    }

    override fun createShowAnimator(panelView: View): Animator {
        val animator = AnimatorSet()
        // Falls back to the song list when the layout has no expandView.
        val displayAnimationView = expandView ?: audioListView

        animator.playTogether(
                ObjectAnimator.ofFloat(categoryListView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(categoryListView, "translationY", categoryListView.height.toFloat(), 0f),
                ObjectAnimator.ofFloat(displayAnimationView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(displayAnimationView, "translationY", displayAnimationView.height / 2f, 0f))
        animator.addListener(SetHardwareAnimatedViews(categoryListView, displayAnimationView))
        animator.duration = 300
        return animator
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // Removes fragments left from an earlier attachment. Otherwise onItemClick would find them
        // by tag and only show them, and their listeners would still point at the old panel's
        // player.
        findAndRemoveAllCustomAudioFragments()
        val audioTrackLists = uiConfig.audioTrackLists
        // Needed so that removing the selected category triggers a reselect; onDetach unregisters
        // it.
        audioTrackLists.addCallback(this)
        categoryListAdapter = DataSourceListAdapter()
        categoryListAdapter.setData(audioTrackLists)
        categoryListAdapter.setOnItemClickListener(this)
        categoryListView.adapter = categoryListAdapter
        audioListAdapter = DataSourceListAdapter()
        audioListAdapter.setOnItemClickListener(this)
        audioListView.adapter = audioListAdapter
        // selectedCategory must be a valid index into audioTrackLists. For example, a stored value
        // of 2 replays the click on the third category.
        val startSelectedCategory = categoryListAdapter.data[uiStateAudio.selectedCategory]
        // Replaying the click through the adapter fills the song list or shows the custom fragment
        // the same way a user tap does.
        categoryListAdapter.dispatchOnItemClick(startSelectedCategory)
        categoryListAdapter.setSelection(startSelectedCategory)
        if (isAudioTrackSelected()) {
            // Posted so the selection is applied after the song list has been filled by the
            // replayed click.
            categoryListView.post {
                // The track can only be located by id when the list is a DataSourceIdItemList;
                // otherwise no row is highlighted.
                if (audioListAdapter.data is DataSourceIdItemList)
                    audioListAdapter.setSelection((audioListAdapter.data as DataSourceIdItemList).findById(uiStateAudio.selectedAudioTrackAsset?.id))
            }
        }
        // Mutes the video's own sound while tracks are previewed; RestoreAudioState sets it back
        // to false.
        trimSettings.isMuted = true
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        previewPlayer.audioSource = null
        previewPlayer.stop()
        // The asset is captured before uiStateAudio is cleared so that RestoreAudioState can still
        // apply it.
        val tmpAudioTrackAsset = uiStateAudio.selectedAudioTrackAsset
        uiStateAudio.selectedAudioTrackAsset = null
        // The playing flag is read off the main thread, and the restore then runs on the main
        // thread with that value.
        ThreadUtils.runAsync {
            val videoIsPlayed = videoState.isPlaying()
            ThreadUtils.runOnMainThread(RestoreAudioState(revertChanges, this, tmpAudioTrackAsset, videoIsPlayed))
        }
        return super.onBeforeDetach(panelView, revertChanges)
    }

    override fun onDetach() {
        // Fragments are told the panel closed before they are removed; the callback removal pairs
        // with addCallback in onAttached.
        dispatchPanelClosedToCustomAudioFragments()
        findAndRemoveAllCustomAudioFragments()
        uiConfig.audioTrackLists.removeCallback(this)
    }

    override fun onDetached() {

    }

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        expandView = view.findViewById(R.id.expandView)
        // These three views are required, and `!!` throws if the layout lacks them; only
        // expandView is optional.
        audioListView = view.findViewById<RecyclerView>(R.id.songList)!!
        customAudioContainer = view.findViewById<View>(R.id.customAudioContainer)!!
        // This id comes from the core UI resources, not from the audio_composition module's R.
        categoryListView = view.findViewById<RecyclerView>(ly.img.android.pesdk.ui.R.id.optionList)!!
    }

    /**
     * Called when item is clicked
     *
     * @param item the clicked item
     */
    override fun onItemClick(item: AbstractIdItem?) {
        // A regular category shows the song list and hides the custom fragment container.
        if (item is AudioTrackCategoryItem) {
            findAndHideAllCustomAudioFragments()
            audioListView.visibility = View.VISIBLE
            customAudioContainer.visibility = View.GONE

            // The position is stored so the next onAttached can restore this category.
            val newSelectedCategory = categoryListAdapter.getPosition(item)
            uiStateAudio.selectedCategory = newSelectedCategory

            // Jumps back to the top before the new category's tracks replace the list contents.
            audioListView.scrollToPosition(0)
            audioListAdapter.setData(item.audioTrackList)

            // Posted so the panel expands after the visibility and data changes have been laid
            // out.
            expandView?.post { expandView?.open() }
        } else if (item is CustomAudioTrackCategoryItem) {
            findAndHideAllCustomAudioFragments()
            audioListView.visibility = View.GONE
            customAudioContainer.visibility = View.VISIBLE

            val newSelectedCategory = categoryListAdapter.getPosition(item)
            uiStateAudio.selectedCategory = newSelectedCategory

            // Each custom category gets its own tag from its id, so its fragment is created once
            // and only shown again on later clicks.
            val fragmentTag = CUSTOM_AUDIO_FRAGMENT_TAG + item.id
            val existingFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
            if (existingFragment == null) {
                try {
                    // The fragment class needs a no-argument constructor. If instantiation or the
                    // cast fails, the stack trace is printed and no fragment is added, leaving the
                    // container empty.
                    val customFragment = item.fragmentClass.newInstance() as CustomAudioFragment
                    // A selection in a fragment replaces any list track. It clears the list
                    // highlight, stores the asset and asks every other custom fragment to release
                    // its selection, so one source holds the selection at a time.
                    customFragment.audioSelectedListener = { selectedAudioAsset: AudioTrackAsset?, shouldPlay: Boolean ->
                        if (isAudioTrackSelected()) {
                            // When shouldPlay is false and no asset was selected, the player keeps
                            // its current source.
                            previewPlayer.audioSource = null
                        }
                        if (shouldPlay) {
                            // A null asset or one without an audio source leaves the player empty,
                            // so it is stopped instead of played.
                            previewPlayer.audioSource = selectedAudioAsset?.audioSource?.createPCMAudioData()
                            if (previewPlayer.audioSource != null)
                                previewPlayer.play()
                            else
                                previewPlayer.stop()
                        }
                        tryUnselectListItem()
                        uiStateAudio.selectedAudioTrackAsset = selectedAudioAsset
                        if (selectedAudioAsset != null) {
                            for (fragment in supportFragmentManager.fragments) {
                                if (fragment is CustomAudioFragment && fragment != customFragment)
                                    fragment.onReleaseSelectionRequested()
                            }
                        }
                    }
                    // Commands are ignored while the player has no source; states other than the
                    // three listed do nothing.
                    customFragment.setPlayerStateListener = { playState: CustomAudioFragment.PlayState ->
                        if (previewPlayer.audioSource != null) {
                            // we don't want to know if the player was actually playing
                            when (playState) {
                                CustomAudioFragment.PlayState.PLAY -> {
                                    previewPlayer.play()
                                }
                                CustomAudioFragment.PlayState.PAUSED -> {
                                    previewPlayer.pause()
                                }
                                CustomAudioFragment.PlayState.STOPPED -> {
                                    previewPlayer.stop()
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    // With a source, the player maps to PLAY when playing, STOPPED when stopped
                    // and PAUSED otherwise; with no source it always reports STOPPED.
                    customFragment.getPlayerStateListener = {
                        val isSelected = previewPlayer.audioSource != null

                        when {
                            isSelected && previewPlayer.isPlaying ->
                                CustomAudioFragment.PlayState.PLAY
                            isSelected && previewPlayer.isStopped ->
                                CustomAudioFragment.PlayState.STOPPED
                            isSelected ->
                                CustomAudioFragment.PlayState.PAUSED
                            else ->
                                CustomAudioFragment.PlayState.STOPPED
                        }
                    }
                    // This pauses the other custom fragments and clears the list selection, but
                    // leaves previewPlayer itself untouched.
                    customFragment.requestPauseListener = {
                        tryUnselectListItem()
                        for (fragment in supportFragmentManager.fragments) {
                            if (fragment is CustomAudioFragment && fragment != customFragment)
                                fragment.onPauseRequested()
                        }
                    }
                    // commit() is asynchronous, so the fragment is attached after this click
                    // returns.
                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.customAudioContainer, customFragment, fragmentTag)
                            .commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else
                supportFragmentManager.beginTransaction().show(existingFragment).commit()
            // Posted so the panel expands after the container switch has been laid out.
            expandView?.post { expandView?.open() }
        } else if (item is AudioTrackItem) {
            // Muted again in case a reselect is happening while the panel is still open.
            trimSettings.isMuted = true
            // Resolves the item's asset from the asset map; the result may be null.
            val trackAsset = item.getData(assetConfig.getAssetMap(AudioTrackAsset::class.java))
            // Tapping the selected track again deselects it. For example, tapping track A once
            // selects and plays A; tapping A again stores null and clears the player source.
            val audioAsset = trackAsset.let {
                if (it != uiStateAudio.selectedAudioTrackAsset) {
                    it
                } else {
                    null
                }
            }
            // A resolved track pauses every custom fragment and releases its selection, so the
            // list item becomes the only selection.
            if (trackAsset == null) {
                tryUnselectListItem()
            } else {
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment is CustomAudioFragment) {
                        fragment.onPauseRequested()
                        fragment.onReleaseSelectionRequested()
                    }
                }
            }

            uiStateAudio.selectedAudioTrackAsset = audioAsset
            // A list track is wrapped in PCMAudioData directly, whereas the custom-fragment path
            // calls createPCMAudioData.
            previewPlayer.audioSource = audioAsset?.audioSource?.let { PCMAudioData(it) }
            if (previewPlayer.audioSource != null) {
                previewPlayer.play()
            }
        }
    }

    private fun isAudioTrackSelected(): Boolean {
        return uiStateAudio.selectedAudioTrackAsset != null
    }

    override fun beforeListItemRemoved(data: List<*>, position: Int) {}

    override fun beforeListItemsRemoved(data: List<*>, start: Int, end: Int) {}

    override fun listInvalid(data: List<*>) {}

    override fun listItemAdded(data: List<*>, position: Int) {}

    override fun listItemChanged(data: List<*>, position: Int) {}

    /**
     * After 100 ms, if the removed index was the selected category, the click on that index is
     * replayed. For example, removing category 3 while it is selected shows the category that
     * moved into slot 3.
     */
    override fun listItemRemoved(data: List<*>, position: Int) {
        audioListView.postDelayed({
            if (uiStateAudio.selectedCategory == position) {
                categoryListAdapter.dispatchOnItemClick(position)
                categoryListAdapter.setSelection(position)
            }
        }, 100)
    }

    override fun listItemsAdded(data: List<*>, start: Int, end: Int) {}

    /**
     * The range is end-exclusive. With start 1, end 3 and a selected category of 2, category 2 is
     * replayed; with a selected category of 3, nothing happens.
     */
    override fun listItemsRemoved(data: List<*>, start: Int, end: Int) {
        audioListView.postDelayed({
            if (start <= uiStateAudio.selectedCategory && uiStateAudio.selectedCategory < end) {
                categoryListAdapter.dispatchOnItemClick(uiStateAudio.selectedCategory)
                categoryListAdapter.setSelection(uiStateAudio.selectedCategory)
            }
        }, 100)
    }

    /**
     * Lifecycle-method which is called when the currently visible activity is paused.
     */
    @OnEvent(value = ["EditorShowState.PAUSE"], doInitCall = false)
    fun onAppPause() {
        // Lifecycle events are forwarded so that preview playback follows the editor's pause,
        // resume and shutdown.
        previewPlayer.onAppPause()
    }

    /**
     * Lifecycle-method which is called when the currently visible activity is resumed.
     */
    @OnEvent(value = ["EditorShowState.RESUME"], doInitCall = false)
    fun onAppResume() {
        previewPlayer.onAppResume()
    }

    /**
     * Lifecycle-method which is called when the currently visible activity is stopped.
     */
    @OnEvent(value = ["EditorShowState.SHUTDOWN"], doInitCall = false)
    fun onAppStop() {
        previewPlayer.onAppStop()
    }

    /**
     * Resolved from stateHandler at construction. The internal ones are read by RestoreAudioState.
     */
    private val uiConfig: UiConfigAudio = stateHandler[UiConfigAudio::class]
    private val assetConfig: AssetConfig = stateHandler[AssetConfig::class]
    internal val menuState: UiStateMenu = stateHandler[UiStateMenu::class]
    private val uiStateAudio: UiStateAudio = stateHandler[UiStateAudio::class]
    internal val videoState: VideoState = stateHandler[VideoState::class]
    internal val audioComposition: AudioOverlaySettings = stateHandler[AudioOverlaySettings::class]
    internal val trimSettings: TrimSettings = stateHandler[TrimSettings::class]
    /**
     * A dedicated player, so previews are separate from the editor's audio overlay until the panel
     * detaches.
     */
    private val previewPlayer: AudioSourcePlayer = AudioSourcePlayer(stateHandler)

    /**
     * Assigned in onAttached, while the views below are bound in preAttach; preAttach must
     * therefore run before onAttached or either animator.
     */
    private lateinit var audioListAdapter: DataSourceListAdapter

    private lateinit var audioListView: RecyclerView
    private lateinit var customAudioContainer: View
    private lateinit var categoryListView: RecyclerView
    private lateinit var categoryListAdapter: DataSourceListAdapter


    private fun dispatchPanelClosedToCustomAudioFragments() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is CustomAudioFragment) {
                fragment.onAudioPanelClosed()
            }
        }
    }

    /**
     * The transaction is created only if at least one custom fragment exists, and commit() applies
     * the hiding asynchronously.
     */
    private fun findAndHideAllCustomAudioFragments() {
        var fragmentTransaction: FragmentTransaction? = null
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is CustomAudioFragment) {
                if (fragmentTransaction == null) {
                    fragmentTransaction = supportFragmentManager.beginTransaction()
                }
                fragmentTransaction?.hide(fragment)
            }
        }
        fragmentTransaction?.commit()
    }

    /**
     * commitNow removes the fragments synchronously, so a later findFragmentByTag in the same
     * attach cannot return a fragment that is being removed.
     */
    private fun findAndRemoveAllCustomAudioFragments() {
        var fragmentTransaction: FragmentTransaction? = null
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is CustomAudioFragment) {
                if (fragmentTransaction == null) {
                    fragmentTransaction = supportFragmentManager.beginTransaction()
                }
                fragmentTransaction?.remove(fragment)
            }
        }
        fragmentTransaction?.commitNow()
    }

    /**
     * Clears the stored track and, posted to the list view, the list highlight; it does nothing
     * when no track is selected.
     */
    private fun tryUnselectListItem() {
        if (isAudioTrackSelected()) {
            uiStateAudio.selectedAudioTrackAsset = null
            audioListView.post { audioListAdapter.setSelection(null) }
        }
    }

    companion object {
        /** Tool id  */
        const val TOOL_ID = "imgly_tool_audio_gallery"
        private val LAYOUT = R.layout.imgly_panel_tool_audio_gallery
        /**
         * Prefix combined with a custom category's id to form that category's fragment tag.
         */
        private const val CUSTOM_AUDIO_FRAGMENT_TAG = "CUSTOM_AUDIO_FRAGMENT_TAG"
    }
}
