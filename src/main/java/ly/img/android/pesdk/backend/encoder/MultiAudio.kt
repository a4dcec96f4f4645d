/*
 * Mixes any number of PCM tracks into one 16-bit stereo AudioTrack stream at a fixed output rate.
 * Each Track gets sample chunks through write into a small blocking queue. A mixer thread, started
 * when a track is added while output is not playing, fills one block per track through
 * get16BitSamples, which resamples linearly to the output rate. It then sums the blocks with
 * clamping in mixSample and writes the result to the AudioTrack. The track set is shared under a
 * fair read/write lock, and removing the last playing track ends the thread and stops and flushes
 * the output.
 */
package ly.img.android.pesdk.backend.encoder

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.NANOSECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

class MultiAudio(private val outputSampleRate: Int = 48000) {

    /**
     * This size is in bytes, so each mix pass handles bufferSize / 2 shorts because a 16-bit
     * sample takes two bytes.
     */
    private val bufferSize: Int =
        AudioTrack.getMinBufferSize(outputSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
    private val audioTrack = AudioTrack(
        AudioManager.STREAM_MUSIC,
        outputSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM
    )

    private val trackLock = ReentrantReadWriteLock(true)
    private val tracks = HashSet<Track>()

    /**
     * The loop ends once the thread is terminated or no tracks remain, and passes are skipped
     * while the AudioTrack is not playing.
     */
    private val mixerRunnable: (TerminableLoop.() -> Unit) =
        lambda@{
            while (isAlive && tracks.size > 0) {
                if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    // Both arrays are freshly zeroed on each pass, so the first track is summed
                    // onto silence.
                    val mixedBuffer = ShortArray(bufferSize / 2)
                    val readSampleBuffers = ShortArray(bufferSize / 2)
                    trackLock.read {
                        for (track in tracks) {
                            if (!track.get16BitSamples(readSampleBuffers, outputSampleRate)) {
                                continue // skip tracks without data
                            }
                            mixSample(mixedBuffer, readSampleBuffers)
                        }
                    }

                    // In stream mode this write blocks until the AudioTrack takes the data, which
                    // paces the loop to the output rate.
                    audioTrack.write(mixedBuffer, 0, mixedBuffer.size)
                }
            }
        }

    /**
     * Playback is started before the thread, so the loop's playing check passes on its first run.
     */
    private val mixerThread = SingletonReference {
        val threadI = TerminableThread("audio mixer", mixerRunnable)

        audioTrack.play()
        threadI.start()

        threadI
    }

    private data class SampleInfo(val samples: ShortArray, val presentationTimeUs: Long) {
        val size get() = samples.size
        operator fun get(i: Int): Short = samples[i]
    }

    val playbackHeadPosition get() = if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) audioTrack.playbackHeadPosition else 0
    val playState get() = State[audioTrack.playState]

    private fun playTrack(track: Track): Boolean {
        trackLock.write {
            val added = tracks.add(track)

            // The mixer is only generated for a newly added track while output is not already
            // playing.
            if (added && audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                mixerThread.acquireAndGenerate()
            }

            return added
        }
    }

    private fun stopTrack(track: Track) {
        val stopMixer = trackLock.write {
            tracks.remove(track)

            // The stop decision is made under the write lock, but the thread is torn down after
            // the lock is released.
            tracks.size <= 0 && audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING
        }
        if (stopMixer) {
            mixerThread.destroy { it.terminateSync(); audioTrack.stop(); audioTrack.flush(); audioTrack.reloadStaticData() }
        }
    }

    private fun internalCreateTrack(sampleRate: Int) = Track(sampleRate)

    inner class Track(var sampleRate: Int) {

        var playbackRate: Int by ::sampleRate
        private val bufferSize: Int =
            AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        // This is the buffer length in nanoseconds, computed as bytes times 1e9 over the sample
        // rate; for example, 3840 bytes at 48000 Hz gives 80,000,000 ns.
        private val bufferTime: Long = (bufferSize * 1L.convert(SECONDS, NANOSECONDS)) / sampleRate
        // Holds at most 5 chunks, so write blocks in put until the mixer drains one.
        private val combineBuffer = LinkedBlockingQueue<SampleInfo>(5)
        // A single silent sample with time -1 is served whenever the queue has no chunk ready.
        private var dummyBuffer = SampleInfo(shortArrayOf(0), -1)
        // This holds the current chunk and the previous one, so that negative indices in take read
        // from the tail of the previous chunk.
        private val currentBuffers = arrayOf(dummyBuffer, dummyBuffer)
        private var currentBuffersIndex = 0
        private var currentBufferOffset = 0
        private var lastBufferIndex = 0

        private var lastTakenPresentationTimeInNano = -1L
        private var lastTakenTakeTime = 0L


        var enableExternalTickTime = false
        var externalTickTime = 0L
        // i is relative to currentBufferOffset. For example, with offset 0 and a 1024-sample
        // chunk, take(1030) moves to the next chunk, sets the offset to -1024 and returns index 6.
        private fun take(i: Int): Short {
            var indx = (currentBufferOffset + i)
            if (indx < 0) {
                var buffer = currentBuffers[(currentBuffersIndex + 1) % 2]
                return buffer[indx + buffer.size]
            }

            var buffer = currentBuffers[currentBuffersIndex]

            while (indx >= buffer.size) {
                currentBufferOffset -= buffer.size
                currentBuffersIndex = (currentBuffersIndex + 1) % 2


                // This waits only 1 ns, so a starved track falls back to the silent dummy instead
                // of stalling the mixer.
                currentBuffers[currentBuffersIndex] = combineBuffer.poll(1, NANOSECONDS) ?: dummyBuffer
                buffer = currentBuffers[currentBuffersIndex]

                if (buffer.presentationTimeUs >= 0) {
                    lastTakenPresentationTimeInNano = buffer.presentationTimeUs * 1000
                    lastTakenTakeTime = System.nanoTime()
                } else {
                    lastTakenTakeTime = -1
                }

                indx = currentBufferOffset + i
            }
            // startNewIndex makes the next block start from this index.
            lastBufferIndex = indx
            return (buffer[lastBufferIndex])
        }

        internal fun get16BitSamples(buffer: ShortArray, outputSampleRate: Int): Boolean {
            var i = 0;
            startNewIndex()
            // For example, with 44100 Hz in and 48000 Hz out, the ratio is 0.91875, so i = 10
            // gives jF = 9.1875 and the sample becomes take(9)·0.8125 + take(10)·0.1875.
            var scala = (sampleRate.toFloat() / outputSampleRate.toFloat())
            while (i <= buffer.lastIndex) {
                buffer[i] = if (scala == 1f) {
                    take(i)
                } else {
                    val jF = (i * scala)
                    val jFloor = floor(jF)
                    val residual = jF - jFloor
                    val jUpp = ceil(jF).toInt()


                    (take(jF.toInt()) * (1f - residual) + take(jUpp) * residual).toInt().toShort()
                }
                // Samples are still consumed while muted, so the track keeps its position.
                if (muted) {
                    buffer[i] = 0
                }
                i++
            }

            return true
        }

        var muted = false

        val playbackPositionInNano: Long
            get() {
                // After a chunk is taken, the position is that chunk's timestamp plus the wall
                // time elapsed since then; otherwise the last timestamp is returned unchanged.
                if (lastTakenTakeTime >= 0) {
                    val now = System.nanoTime()
                    val playbackPosition = now - lastTakenTakeTime + lastTakenPresentationTimeInNano
                    return playbackPosition
                }
                return lastTakenPresentationTimeInNano
            }

        fun play() {
            if (playTrack(this)) {
                // This stops the position from being extrapolated until a fresh chunk is taken.
                lastTakenTakeTime = -1L
            }
        }

        /**
         * Write the audio samples to this Track. The samples gets queued and consumed by the audio thread.
         *
         * @param audioData         short array containing the audio samples
         * @param presentationTimeUs timestamp in us
         * @return the number of written samples
         */
        fun write(audioData: ShortArray, presentationTimeUs: Long): Int {
            // With the external tick enabled, a chunk whose time in ns lies more than bufferTime
            // behind externalTickTime is dropped but still reported as written; for example, with
            // an 80 ms bufferTime and a tick at 1 s, a chunk at 900,000 µs is dropped.
            if (enableExternalTickTime && 1000 * presentationTimeUs < externalTickTime - bufferTime) {
                return audioData.size
            }
            val writtenSampleSize = audioData.size
            combineBuffer.put(
                SampleInfo(
                    audioData,
                    presentationTimeUs
                )
            )
            return writtenSampleSize
        }

        private fun startNewIndex() {
            currentBufferOffset = lastBufferIndex
        }

        fun flush() {
            combineBuffer.clear()
        }

        // This is derived from the shared output head, so every track reports the same value.
        val presentationTimeInNanoseconds: Double get() = 1e9 * playbackHeadPosition.toDouble() / outputSampleRate.toDouble()

        fun stop() = stopTrack(this)

        fun release() {}

        fun reloadStaticData() {
            lastTakenTakeTime = -1L
        }

        val remainingCapacity get() = combineBuffer.remainingCapacity()
        val state get() = audioTrack.state
        val playState
            get() = trackLock.read {
                // A track counts as playing as long as it is in the set, whatever the AudioTrack's
                // own state.
                return@read if (tracks.contains(this)) AudioTrack.PLAYSTATE_PLAYING else AudioTrack.PLAYSTATE_STOPPED
            }
    }

    enum class State(val value: Int) {
        STOPPED(AudioTrack.PLAYSTATE_STOPPED),
        PAUSED(AudioTrack.PLAYSTATE_PAUSED),
        PLAYING(AudioTrack.PLAYSTATE_PLAYING);

        companion object {
            operator fun get(value: Int): State = when (value) {
                AudioTrack.PLAYSTATE_STOPPED -> STOPPED
                AudioTrack.PLAYSTATE_PAUSED -> PAUSED
                AudioTrack.PLAYSTATE_PLAYING -> PLAYING
                else -> throw RuntimeException()
            }
        }
    }

    companion object {
        const val MAX_POSSIBLE_SAMPLE_RATE = 384000
        /**
         * All tracks from createTrack share this single mixer at 48000 Hz.
         */
        val instance = MultiAudio()

        @JvmStatic
        fun createTrack(sampleRate: Int): Track = instance.internalCreateTrack(sampleRate)

        @JvmStatic
        fun mixSample(result: ShortArray, samplesToAdd: ShortArray, movement: Float = 0f) {
            if (result.size != samplesToAdd.size) throw IllegalArgumentException("array size must be equal")

            var i = 0
            while (i <= result.lastIndex) {
                result[i] = mixSample(result[i], samplesToAdd[i], movement).toShort()
                i++
            }
        }

        @JvmStatic
        fun mixSample(first: Short, second: Short, movement: Float = 0f): Int {
            // The factors are capped at 1, so movement 0.5 gives first·0.5 + second·1. With the
            // default of 0, 30000 + 10000 = 40000 is clamped to 32767.
            val firstMovement = 1f - movement
            val secondMovement = 1f + movement
            return clamp((first * firstMovement.butMax(1f) + second * secondMovement.butMax(1f)).roundToInt(), -32768, 32767)
        }

    }
}
