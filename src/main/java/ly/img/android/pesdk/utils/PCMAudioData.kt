/*
 * Serves interleaved 16-bit PCM frames from a natively decoded audio source, resampled by nearest
 * frame and remapped to any requested channel count. readData maps each output frame to a source
 * frame and calls moveTo. moveTo keeps exactly one decoded chunk and either reads from it, pulls
 * further chunks forward, or seeks the decoder first. The lazily created decoder, the chunk and
 * the chunk's position are shared state, so both public methods are synchronized. After release
 * the decoder reference is destroyed and the chunk is dropped.
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.audio.NativeAudioDecoder

/**
 * A source of interleaved 16-bit PCM audio, read by frame index at any sample rate and channel
 * count.
 */
interface IPCMAudioData {
    /**
     * Fills [buffer] with the frames from [fromIndex] on, at [sampleRate] with [channelCount]
     * interleaved channels; silence where there is no audio.
     *
     * @return the index of the frame after the last one filled
     */
    fun readData(buffer: ShortArray, fromIndex: Long, sampleRate: Int, channelCount: Int): Long

    fun release()
}

/**
 * The PCM audio of an [AudioSource], decoded by a [NativeAudioDecoder]; reading a frame before the
 * decoded one, or far after it, seeks the decoder. The source's rate and channels are converted
 * to the requested ones (nearest frame; missing channels repeat the last one).
 */
class PCMAudioData(private val audioSource: AudioSource) : IPCMAudioData {

    /**
     * Built on first use; a source the decoder rejects yields null, which readData turns into
     * silence instead of an error.
     */
    private val decoderReference = SingletonReference<NativeAudioDecoder?>(destroy = { it?.release() }) {
        try {
            NativeAudioDecoder(audioSource)
        } catch (e: NativeAudioDecoder.InvalidAudioSource) {
            null
        }
    }

    private var chunk: ShortArray? = null
    private var chunkFirstFrame = 0L
    private var chunkFrames = 0
    private var chunkChannels = 1
    private var streamEnded = false

    @Synchronized
    override fun readData(buffer: ShortArray, fromIndex: Long, sampleRate: Int, channelCount: Int): Long {
        // Counts frames, not samples: a buffer of 1024 shorts with 2 channels holds 512 frames.
        val frames = buffer.size / channelCount
        val decoder = decoderReference.value
        if (decoder == null) {
            FastArrayOp.clear(buffer)
            return fromIndex + frames
        }
        val sourceRate = decoder.format.sampleRate
        for (i in 0 until frames) {
            // Integer division picks the source frame at or before the exact position: output
            // frame 10 at 22050 Hz from a 44100 Hz source maps to 10 * 44100 / 22050 = 20.
            val sourceFrame = (fromIndex + i) * sourceRate / sampleRate
            val available = sourceFrame >= 0 && moveTo(decoder, sourceFrame)
            val chunk = chunk
            for (channel in 0 until channelCount) {
                buffer[i * channelCount + channel] = if (available && chunk != null) {
                    // Output channels beyond the chunk's channel count reuse its last channel, so
                    // a mono source fills both channels of a stereo buffer.
                    chunk[((sourceFrame - chunkFirstFrame) * chunkChannels).toInt() + channel.butMaxChannel()]
                } else 0
            }
        }
        return fromIndex + frames
    }

    private fun Int.butMaxChannel() = if (this < chunkChannels) this else chunkChannels - 1

    private fun covers(frame: Long) = chunk != null && frame >= chunkFirstFrame && frame < chunkFirstFrame + chunkFrames

    private fun moveTo(decoder: NativeAudioDecoder, frame: Long): Boolean {
        if (covers(frame)) return true
        // Seeks only when there is no chunk, when the frame lies behind the chunk, or when it is
        // more than SEEK_DISTANCE_IN_FRAMES past the chunk's end. Smaller forward gaps are closed
        // by pulling, so sequential reads never seek.
        if (chunk == null || frame < chunkFirstFrame || frame > chunkFirstFrame + chunkFrames + SEEK_DISTANCE_IN_FRAMES) {
            // Converts the frame to nanoseconds and divides by 1000, so the decoder is given
            // microseconds.
            decoder.seekTo(sampleIndexToNanoTime(frame, decoder.format.sampleRate) / 1000)
            chunk = null
            streamEnded = false
        }
        var tries = MAX_PULLS_PER_READ
        // Bounded by MAX_PULLS_PER_READ, so a decoder that keeps returning data short of the frame
        // cannot loop without end. Once the stream has ended, no pulls are tried until a seek
        // resets the flag.
        while (!streamEnded && tries-- > 0) {
            val hasMore = decoder.pullNextShortData { info, data ->
                val audioInfo = info as NativeAudioDecoder.AudioBufferInfo
                chunk = data
                chunkChannels = audioInfo.channelCount
                chunkFirstFrame = audioInfo.firstSampleIndex
                chunkFrames = data.size / audioInfo.channelCount
            }
            if (!hasMore) streamEnded = true
            if (covers(frame)) return true
            // The decoded position has already passed the frame, as after a gap in the stream, so
            // that frame reads as silence.
            if (chunk != null && chunkFirstFrame > frame) return false
        }
        return false
    }

    @Synchronized
    override fun release() {
        decoderReference.forceDestroy()
        chunk = null
    }

    companion object {
        private const val SEEK_DISTANCE_IN_FRAMES = 48_000L
        private const val MAX_PULLS_PER_READ = 10_000

        @JvmStatic
        fun sampleIndexToNanoTime(index: Long, sampleRate: Int): Long = index * 1_000_000_000L / sampleRate

        /** The time of an index that counts the samples of all channels. */
        @JvmStatic
        fun sampleIndexToNanoTime(index: Long, sampleRate: Int, channelCount: Int): Long = sampleIndexToNanoTime(index / channelCount, sampleRate)

        @JvmStatic
        fun nanoTimeToSampleIndex(timeInNano: Long, sampleRate: Int): Long = timeInNano * sampleRate / 1_000_000_000L
    }
}
