/*
 * Drives OpenGL drawing into a TextureView from a shared GL render thread, bound to the editor's
 * state handler. render() queues drawRunnable on that thread, and the runnable enables the EGL
 * surface, runs one-time setup (the SetupInit blocks, then glSetup), draws with onDrawGl, swaps
 * and disables. The renderRequested and renderInQueue flags are shared by the UI and GL threads
 * and merge repeated requests into one queued pass plus at most one follow-up. When the thread is
 * new or has died, setup reruns on it.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.EGLSurfaceHandler
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.utils.ThreadUtils

@Suppress("NOTHING_TO_INLINE")
abstract class ImgLyUITextureView @JvmOverloads constructor(
  context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0
) : TextureView(context, set, defStyleAttr),
  StateHandlerContext {
  /**
   * In edit mode (the layout preview) a fresh handler is created; at runtime a context with no
   * handler ends in a RuntimeException.
   */
  final override val stateHandler: StateHandler =
    if (isInEditMode)
      StateHandler(context)
    else try {
      StateHandler.findInViewContext(context)
    } catch (e: StateHandler.StateHandlerNotFoundException) {
      throw RuntimeException("This view need an ImgLyActivity")
    }
  protected var uiDensity: Float
  protected var showState: EditorShowState
  private var needSetup = true
  private var needBlocksInit = true
  private val eglSurfaceHandler: EGLSurfaceHandler = EGLSurfaceHandler().also {
    it.setUiSurface(this)
  }
  private val drawRunnable = Runnable {
    // The request is cleared first, so a render() call made during this pass queues a new one
    // instead of being lost. A failed setup always requeues a retry, but a failed enable retries
    // only while attached.
    if (renderRequested.compareAndSet(true, false)) {
      val enabled = eglSurfaceHandler.enable()
      if (enabled) {
        if (doSetup()) {
          onDrawGl()
          // Do a Swap
          eglSurfaceHandler.swapBuffers()
          eglSurfaceHandler.disable()
          // A request arrived while this pass was drawing; for example, two render() calls give
          // one queued pass and one follow-up here.
          if (renderInQueue.compareAndSet(true, false)) {
            render()
          }
        } else {
          render()
        }
      } else if (isAttached) {
        render()
      }

    }
  }
  var isAttached = false
  private val renderRequested = AtomicBoolean(false)
  private val renderInQueue = AtomicBoolean(false)

  private var currentThread: GLThread? = null
  private val setupBlocks = ArrayList<SetupInit<*>>()

  object UNINITIALIZED_VALUE

  /**
   * Property delegate whose initializer runs on the GL thread in doSetup, before glSetup. Each
   * instance adds itself to setupBlocks when it is created.
   */
  inner class SetupInit<T : Any>(internal var initializer: () -> T) {

    init {
      setupBlocks.add(this)
    }

    private var _value: Any? = UNINITIALIZED_VALUE

    val value: T
      get() {
        @Suppress("UNCHECKED_CAST")
        return _value as T
      }

    inline operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    fun init() {
      _value = initializer()
    }

    override fun toString(): String {
      return "$value"
    }
  }

  init {
    uiDensity = resources.displayMetrics.density
    showState = stateHandler.getStateModel(EditorShowState::class.java)
  }

  @Suppress("PropertyName")
  private fun doSetup(): Boolean {
    if (needSetup) {
      if (needBlocksInit) {
        needBlocksInit = false
        for (init in setupBlocks) {
          init.init()
        }
      }
      // A false result from glSetup leaves needSetup set, so the next draw retries glSetup without
      // rerunning the blocks.
      needSetup = !glSetup()
    }
    return !needSetup
  }

  abstract fun glSetup(): Boolean

  private fun getThread(): GLThread {
    var thread = currentThread
    if (thread != null && !thread.isAlive) {
      thread = null
    }
    if (thread == null) {
      // A new thread has none of the old thread's GL state, so the blocks and glSetup must run
      // again.
      needBlocksInit = true
      needSetup = true
      thread = ThreadUtils.glRender
      currentThread = thread
    }
    return thread
  }

  protected open fun onAttachedToUI(handler: StateHandler?) {
    render()
  }

  protected open fun onDetachedFromUI(stateHandler: StateHandler) {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    onAttachedToUI(stateHandler)
    isAttached = true

    stateHandler.registerSettingsEventListener(this)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()

    isAttached = false
    stateHandler.unregisterSettingsEventListener(this)
    // This is queued on the GL thread, so the surface is destroyed only after any draw already
    // queued there.
    getThread().queueEvent {
      eglSurfaceHandler.destroyOldSurface()
    }
    onDetachedFromUI(stateHandler)
  }

  fun render() {
    if (renderRequested.compareAndSet(false, true)) {
      getThread().queueEvent(drawRunnable)
    } else {
      renderInQueue.set(true)
    }
  }

  abstract fun onDrawGl()

  @OnEvent("EditorShowState.RESUME")
  @Suppress("unused")
  fun onEditorResume() {
    post {
      // Both flags are cleared so that a request left pending cannot block this render.
      renderRequested.set(false)
      renderInQueue.set(false)
      render()
    }
  }

  protected fun finalize() {
    eglSurfaceHandler.setUiSurface(null)
  }

  companion object {
    private const val TAG = "ImgLyUITextureView"
  }
}
