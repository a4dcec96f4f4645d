package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Base of everything that holds GL resources. Every instance is known to the GL context: when the
 * context ends, each live object is released ([onRelease]) while the context is still current, and
 * when the next context starts, the objects released that way are told so by [onRebound]. GL
 * handles are created again lazily on their next use.
 */
abstract class GlObject {

    /** True after the end of a GL context released this object, until the next context rebinds it. */
    private var lostWithContext = false

    init {
        // Objects are held by weak references, so this registry never keeps an unused object
        // alive.
        register(this)
    }

    /**
     * Frees the GL resources of this object. It can be used again afterwards and then sets itself
     * up in the current context.
     */
    fun releaseGlContext() {
        onRelease()
    }

    /** Frees the GL resources; called on the GL thread. */
    open fun onRelease() {}

    /** Called on the GL thread when a new GL context replaced the one this object was released with. */
    open fun onRebound() {}

    /**
     * A value that belongs to the GL context: it is made by the initializer again for every new
     * context, so a value of an ended context (a texture, a program) is never handed out.
     */
    class GlContextBound<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
        /**
         * The counter starts at 0 and only grows, so -1 never matches it and the first read always
         * runs the initializer.
         */
        private var contextId = -1
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            if (contextId != currentContextId) {
                value = initializer()
                contextId = currentContextId
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            // A value that is set counts as made in the current context, so the next read does not
            // replace it.
            contextId = currentContextId
        }
    }

    companion object {
        private val objects = ArrayList<WeakReference<GlObject>>()
        private var purgeAt = 64

        /** Counts the GL contexts; a [GlContextBound] value is valid for one count only. */
        @Volatile
        private var currentContextId = 0

        private fun register(glObject: GlObject) = synchronized(objects) {
            // Cleared references are dropped only now and then. At 64 entries the dead ones go; if
            // 40 are left, the next purge comes at 40 * 2 + 64 = 144.
            if (objects.size >= purgeAt) {
                objects.removeAll { it.get() == null }
                purgeAt = objects.size * 2 + 64
            }
            objects.add(WeakReference(glObject))
        }

        /**
         * The callbacks run over a copy taken under the lock. Objects they create can then
         * register without changing the list being walked.
         */
        private fun liveObjects(): List<GlObject> = synchronized(objects) { objects.mapNotNull { it.get() } }

        /**
         * Called by the GL thread while its context is still current, right before the context
         * ends: releases every live object.
         */
        @JvmStatic
        fun onGlContextLost() {
            // The count moves first, so no GlContextBound value of the ending context is handed
            // out again, not even during the releases below.
            currentContextId++
            for (glObject in liveObjects()) {
                glObject.lostWithContext = true
                glObject.releaseGlContext()
            }
        }

        /**
         * Called by the GL thread after it made a new context current: rebinds the objects that
         * lost the previous context.
         */
        @JvmStatic
        fun onGlContextCreated() {
            // A second increment, so values made after the loss but before this context are not
            // reused either.
            currentContextId++
            for (glObject in liveObjects()) {
                if (glObject.lostWithContext) {
                    glObject.lostWithContext = false
                    glObject.onRebound()
                }
            }
        }

        /** @return true if the last GL call ran out of memory (and clears the GL error). */
        @JvmStatic
        fun glIsOutOfMemory(): Boolean = GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY

        /**
         * Runs the block with a current GL context: at once on a GL thread, otherwise queued on the
         * GL render thread (started if needed).
         */
        @JvmStatic
        fun runWithGlContext(block: () -> Unit) {
            // A GL thread has a current context, so the block runs right away; any other thread
            // hands it to the render thread's queue.
            if (Thread.currentThread() is GLThread) {
                block()
            } else {
                ThreadUtils.glRender.queueEvent(Runnable(block))
            }
        }
    }
}
