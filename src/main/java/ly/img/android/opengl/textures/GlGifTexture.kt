/*
 * Serves an animated GIF as a 2D GL texture. setInputStream builds a new decoder under the write
 * lock, records each frame's start time in frameList and swaps out and recycles the previous
 * decoder. setTime turns a time into a frame index and seeks the decoder to it. updateTexture
 * uploads the decoder's current frame to the texture. A fair read-write lock guards the decoder,
 * frameList and completeDuration.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import android.util.Log
import java.io.InputStream
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.ThreadUtils
import pl.droidsonroids.gif.GifOptions
import pl.droidsonroids.gif.GifTexImage2D
import pl.droidsonroids.gif.InputSource

open class GlGifTexture : GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {

    override var textureWidth: Int = 1

    override var textureHeight: Int = 1

    protected var gifTexture: GifTexImage2D? = null
    protected var completeDuration: Long = 0
    /**
     * Maps each frame's start offset, the sum of earlier frame durations, to its index; durations
     * 100 and 50 give {0→0, 100→1} and completeDuration 150.
     */
    protected val frameList = TreeMap<Long, Int>()

    private val readWriteLock = ReentrantReadWriteLock(true)

    override fun onAttach(textureUnit: Int) {}

    override fun onRelease() {
        super.onRelease()
        readWriteLock.write {
            gifTexture?.recycle()
            gifTexture = null
        }
    }

    fun setInputStream(stream: InputStream) {
        readWriteLock.write {
            val oldGifTexture = gifTexture
            val newGifDecoder = GifTexImage2D(InputSource.InputStreamSource(stream),
                    GifOptions().apply {
                        setInIsOpaque(false)
                        setInSampleSize(1)
                    }).apply {
                setSpeed(1E-5f)
            }

            completeDuration = 0
            frameList.clear()
            for (i in 0 until newGifDecoder.numberOfFrames) {
                frameList[completeDuration] = i
                completeDuration += newGifDecoder.getFrameDuration(i)
            }

            textureWidth = newGifDecoder.width
            textureHeight = newGifDecoder.height

            gifTexture = newGifDecoder
            // The previous decoder is recycled while the write lock is still held, so no reader
            // can be using it.
            oldGifTexture?.recycle()
        }
        // With the default loop, frame 0 is redirected, so a multi-frame GIF seeks to frame 1
        // here.
        setTime(0)
    }

    fun setTime(time: Long, loop: Boolean = true) {

        readWriteLock.read {
            // Time wraps by the total duration; 170 with 150 gives 20, floorKey 0, frame 0. A zero
            // total always looks up key 0.
            val entry = frameList.floorKey(if (completeDuration > 0) time % completeDuration else 0L)
            if (entry != null) {
                var position = frameList[entry] ?: return@read

                if (loop) when {
                    position == 0 -> position = 1 butMax frameList.size - 1
                }
                try {
                    gifTexture?.also { gifTexture ->
                        if (gifTexture.currentFrameIndex != position) {
                            gifTexture.seekToFrame(position)
                        }
                    }
                } catch (e: Exception) {
                    // A failed seek is only printed, and the decoder keeps its previous frame.
                    e.printStackTrace()
                }
            }
        }

    }

    @kotlin.Throws(InterruptedException::class)
    override fun updateTexture(): Boolean {
        readWriteLock.read {
            val gifTexture = gifTexture ?: return false

            attach()

            if (textureHandle != -1) {
                var done = false
                run reloadTextureLoop@{
                    // Up to 5 rounds of 10 uploads with a 1 ms sleep between rounds, so at most 50
                    // attempts.
                    repeat(5) {
                        repeat(10) {
                            GLES20.glBindTexture(textureTarget, textureHandle)
                            gifTexture.glTexImage2D(textureTarget, 0)
                            if (GlObject.glIsOutOfMemory()) {
                                ThreadUtils.getGlRenderIfExists()?.freeMemory()
                                // Ends only this attempt after freeing renderer memory, so the
                                // next upload is tried.
                                return@repeat
                            }
                            done = true
                            // Leaves both loops after the first upload that is not out of memory.
                            return@reloadTextureLoop
                        }
                        Thread.sleep(1)
                    }
                }
                if (done) {
                    textureChanged()
                    return true
                }
            } else {
                Log.e("Texture", "Error loading texture.")
            }
        }
        // Reached when the handle is -1 or every attempt ran out of memory.
        return false
    }

    override val isExternalTexture: Boolean
        get() = false
}
