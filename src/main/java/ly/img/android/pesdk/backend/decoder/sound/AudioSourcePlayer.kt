/*
 * Plays PCM audio from an IPCMAudioData source through a streaming AudioTrack on a dedicated
 * decoder thread. play() starts that thread through decoderThread, and pause, mute and editor
 * pause/resume events change flags that updateShouldDecodeAndPlay folds into one sleep flag. On
 * each pass the loop picks a sample index, reads one buffer from the source, writes it to the
 * track and stores the returned index as currentIndex. In preview mode the index is pulled back to
 * the VideoState preview time when it drifts too far. stop() ends the thread before it releases
 * the source.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.FastArrayOp
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

class AudioSourcePlayer(
    override var stateHandler: StateHandler,
    audioSource: IPCMAudioData? = null,
    private val usePreviewTime: Boolean = false,
    private val listenToGlobalMuteState: Boolean = false
) : StateHandlerBindable {
    /**
     * Lazy, so the state handler is queried on first use. The init block touches trimSettings only
     * when listenToGlobalMuteState is true, because && short-circuits.
     */
    private val trimSettings: TrimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val videoPlayState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }

    private var isMuted = false
    /**
     * Every change recomputes the sleep flag. The decoder loop also reads this value directly in
     * its play condition.
     */
    var isPlaying = false
        private set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    private var appIsInForeground = false
    private val startLock = ReentrantLock(true)
    @Volatile
    private var seekTime = -1L

    /**
     * Index last passed to readData. playAudioAt skips the read when asked for this same index, so
     * the cleared buffer is written as silence.
     */
    private var lastPlayedIndex = -1L


    /**
     * A new source queues a seek to 0, so playback starts from its beginning on the next
     * non-preview pass.
     */
    var audioSource: IPCMAudioData? = audioSource
        set(value) {
            field = value
            seekTime = 0
            updateShouldDecodeAndPlay()
        }

    /**
     * At this point every flag still holds its default, so this evaluates to !false && false &&
     * false = false.
     */
    private var doDecodeAndPlay = AtomicSleep(!isMuted && appIsInForeground && isPlaying)

    /**
     * The sleep flag is set to true before terminating, so a loop parked on it is released and can
     * notice that it has been stopped. Destroying waits for the thread to end, so stop releases
     * the source only after its last read.
     */
    private var decoderThread = SingletonReference<TerminableThread>(destroy = {
        doDecodeAndPlay.set(true)
        it.terminateSync(false)
    }) {
        TerminableThread("AudioSourceMixPlayer decoder", audioDecoderRunnable).apply {
            start()
        }
    }

    /**
     * bufferSize is in bytes and each 16-bit sample takes two of them. The buffer holds
     * interleaved stereo, so it covers size / 2 frames.
     */
    private val sourceSampleBuffer = ShortArray(
        bufferSize / 2
    )

    /**
     * appIsInForeground is set without calling updateShouldDecodeAndPlay. The sleep flag stays
     * false until a later setter, such as play(), recomputes it.
     */
    init {
        isMuted = listenToGlobalMuteState && trimSettings.isMuted
        appIsInForeground = true
        stateHandler.registerSettingsEventListener(this)
    }

    private fun setAppIsInForeground(appIsInForeground: Boolean) {
        this.appIsInForeground = appIsInForeground
        updateShouldDecodeAndPlay()
    }

    private fun setMuted(isMuted: Boolean) {
        this.isMuted = isMuted
        updateShouldDecodeAndPlay()
    }

    var isStopped: Boolean = false

    @OnEvent(doInitCall = false, value = ["TrimSettings.MUTE_STATE"])
    fun onMuteChange() {
        if (listenToGlobalMuteState) {
            setMuted(trimSettings.isMuted)
        }
    }

    fun pause() {
        isPlaying = false
        isStopped = false
    }

    /**
     * Reading value invokes the factory that builds and starts the decoder thread. The fair lock
     * serialises concurrent play calls around that read.
     */
    fun play() {
        isPlaying = true
        isStopped = false
        startLock.withLock {
            @Suppress("UNUSED_VARIABLE", "UNUSED_EXPRESSION")
            decoderThread.value
        }
    }

    /**
     * Unregisters from settings events first, then stops playback and releases the source.
     */
    fun release() {
        finalize()
        stop()
    }

    fun stop() {
        // Queues a seek to sample 0, so a later play() in non-preview mode restarts from the
        // beginning.
        seekTime = 0
        isPlaying = false
        isStopped = true
        decoderThread.forceDestroy()
        audioSource?.release()
    }

    private fun updateShouldDecodeAndPlay() {
        // This is the only place that checks for a null source. The loop condition checks the
        // other flags itself.
        doDecodeAndPlay.set(!isMuted && appIsInForeground && isPlaying && audioSource != null)
    }

    private var recentlyPlayedIndex = -1L

    private var currentIndex = 0L

    /**
     * Returns the index to play next. When no read happens, the index advances by half the buffer
     * length in frames; for example, a 4096-short buffer advances it by 2048. After a read, the
     * index is whatever readData returns. On an exception the input index comes back unchanged, so
     * the next pass retries that position.
     */
    private fun playAudioAt(
        track: AudioTrack,
        lastPlayedIndex: Long = Long.MAX_VALUE
    ): Long {
        return try {
            FastArrayOp.clear(sourceSampleBuffer)
            var currentIndex = lastPlayedIndex + sourceSampleBuffer.size / 2
            audioSource?.let { audioSource ->
                if (this.lastPlayedIndex != lastPlayedIndex) {
                    currentIndex = audioSource.readData(
                        sourceSampleBuffer,
                        lastPlayedIndex,
                        SAMPLE_RATE,
                        CHANNEL_COUNT
                    )
                    this.lastPlayedIndex = lastPlayedIndex
                }
            }
            // Writes the buffer even when nothing was read, so the track receives silence.
            track.write(sourceSampleBuffer, 0, sourceSampleBuffer.size)
            currentIndex

        } catch (ex: Exception) {
            ex.printStackTrace()
            lastPlayedIndex
        }
    }

    private val lastPreviewTime = -1L


    /**
     * The track is created on the decoder thread itself and is flushed and released there once the
     * loop ends.
     */
    private val audioDecoderRunnable: (TerminableLoop) -> Unit = { loop ->
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

        val track = AudioTrack(
            AudioManager.STREAM_MUSIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize,
            AudioTrack.MODE_STREAM
        )
        with(this) {
            while (loop.isAlive) {
                // Audio is produced only while the video reports itself ready.
                if (appIsInForeground && !isMuted && isPlaying && videoPlayState.videoNotReady.not()) {

                    // Starts from the index reached last pass; playTime is the same position
                    // converted to nanoseconds.
                    var lastPlayedIndex = this.currentIndex
                    val playTime = PCMAudioData.sampleIndexToNanoTime(
                        lastPlayedIndex, SAMPLE_RATE
                    )


                    // In preview mode the audio follows the video preview clock. It jumps to the
                    // preview position only when playTime lies more than bufferTime before or
                    // after it; smaller drift is left alone.
                    if (usePreviewTime) {
                        val previewPlayTime = videoPlayState.previewPlayTimeInNano
                        // lastPreviewTime is fixed at -1. A matching preview time reuses the
                        // stored index, which playAudioAt turns into silence.
                        if (previewPlayTime == lastPreviewTime) {
                            lastPlayedIndex = this.lastPlayedIndex
                        } else if (
                            playTime < previewPlayTime - bufferTime
                            || playTime > previewPlayTime + bufferTime
                        ) {
                            lastPlayedIndex = PCMAudioData.nanoTimeToSampleIndex(
                                videoPlayState.previewPlayTimeInNano,
                                SAMPLE_RATE
                            )
                            Log.i(
                                "audio-play",
                                "Correct time shifted index " + PCMAudioData.nanoTimeToSampleIndex(
                                    videoPlayState.previewPlayTimeInNano,
                                    SAMPLE_RATE
                                ) + " " + this.currentIndex
                            )
                        }
                    } else {
                        // Applies a queued seek once and clears it, so later passes continue from
                        // currentIndex.
                        if (seekTime >= 0L) {
                            lastPlayedIndex =
                                PCMAudioData.nanoTimeToSampleIndex(seekTime, SAMPLE_RATE)
                            seekTime = -1L
                        }
                    }

                    // Starts the track on the first pass that actually plays.
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play()
                    }
                    if (recentlyPlayedIndex != lastPlayedIndex) {
                        currentIndex = playAudioAt(track, lastPlayedIndex)
                    }
                }
                // Wait up to one second while the loop is asked to sleep
                synchronized(loop.pauseLock) {
                    // The wait is bounded to one second, so the loop rechecks isAlive and the play
                    // flags even without a notify.
                    if (loop.isAlive && loop.sleepEnacted) {
                        try {
                            (loop.pauseLock as java.lang.Object).wait(1000L)
                        } catch (e: InterruptedException) {
                        }
                    }
                }
            }
            track.flush()
            track.release()
        }
    }

    override fun bindStateHandler(stateHandler: StateHandler) {
        super<StateHandlerBindable>.bindStateHandler(stateHandler)
    }

    // region === Static ===
    companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNEL_COUNT = 2

        /**
         * Smallest buffer, in bytes, that the device accepts for 44.1 kHz 16-bit stereo output.
         */
        private val bufferSize: Int = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        /**
         * Duration of one track buffer, used as the drift tolerance against the preview clock.
         */
        private val bufferTime = PCMAudioData.sampleIndexToNanoTime(
            bufferSize.toLong(), SAMPLE_RATE, CHANNEL_COUNT
        )
    }
    // endregion

    // region === Cycle events ===
    protected fun finalize() {
        // Called by release(), so the listener is unregistered before stop().
        stateHandler.unregisterSettingsEventListener(this)
    }

    /**
     * Leaving the editor screen clears appIsInForeground, which halts output on the next loop
     * pass.
     */
    @OnEvent(doInitCall = false, value = ["EditorShowState.PAUSE"])
    fun onAppPause() {
        setAppIsInForeground(false)
    }

    @OnEvent(doInitCall = false, value = ["EditorShowState.RESUME"])
    fun onAppResume() {
        setAppIsInForeground(true)
    }

    @Suppress("unused")
    @OnEvent(doInitCall = false, value = ["EditorShowState.SHUTDOWN"])
    fun onAppStop() {
        // Editor shutdown does a full stop: it ends the thread and releases the source.
        stop()
    }

    // endregion
}
