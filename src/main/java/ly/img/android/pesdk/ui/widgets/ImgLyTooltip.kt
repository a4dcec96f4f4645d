/*
 * A text view drawn as a speech bubble with a downward arrow, attached to the window's content
 * view and floated above an anchor view. showIn creates it, adds it to the content view and
 * records the anchor. updatePos and update move it by translation. They keep the bubble inside the
 * screen width and shift the arrow by the amount clamped away, so the tip still points at the
 * requested spot. The path is rebuilt on size or arrow changes and painted under the text; remove
 * detaches it.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.clamp

import kotlin.math.roundToInt

class ImgLyTooltip @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), StateHandlerBindable {

  /**
   * The density of UI.
   */
  private var uiDensity = context.resources.displayMetrics.density


  /**
   * The [StateHandler] witch belongs to this View
   */
  override lateinit var stateHandler: StateHandler

  /**
   * Anchor view that updatePos offsets are measured from; null after remove, when the last stored
   * screen position is reused.
   */
  private var relativeTo: View? = null

  private val backgroundPath = Path()
  private var backgroundPaint: Paint
  private var hangIn: ViewGroup? = null

  /**
   * Reused arrays filled by getLocationOnScreen and getScreenMaxPos, so position updates do not
   * allocate.
   */
  private val relativeToScreenPosition = intArrayOf(0, 0)
  private val thisScreenPosition = intArrayOf(0, 0)
  private val screenMaxPos = intArrayOf(0, 0)

  private var relativeX: Float = 0.0f
  private var relativeY: Float = 0.0f

  /**
   * Horizontal distance in pixels of the arrow tip from the bubble's center; positive moves it
   * right.
   */
  private var offsetThumbX = 0F

  companion object {
    /**
     * The key which will be look up in the resources
     */
    @JvmField
    var BACKGROUND_COLOR_ATTR = R.attr.imgly_tooltip_background_color
    @JvmField
    var TEXT_COLOR_ATTR = R.attr.imgly_text_on_image_color


    /**
     * Use this static method to create a [ImgLyTooltip]
     *
     * @param view The view to anchor to
     * @param text The text which will show in the tooltip
     * @return Returns the created [ImgLyTooltip]
     */
    @JvmStatic
    @JvmOverloads
    fun showIn(view: View, text: String? = null): ImgLyTooltip {
      // findViewById returns null if no content view exists, and setHangIn then attaches nothing.
      val hangInOnContent = view.rootView.findViewById<ViewGroup>(android.R.id.content)
      val tooltip = ImgLyTooltip(view.context)
      tooltip.text = text ?: ""

      tooltip.setHangIn(hangInOnContent)
      tooltip.relativeTo = view
      return tooltip
    }
  }

  init {
    if (!isInEditMode) {
      // In the layout editor preview no state handler can be found in the context, so a standalone
      // one is created.
      stateHandler = StateHandler.findInViewContext(context)
    } else {
      stateHandler = StateHandler(context)
    }
    backgroundPaint = Paint().also {
      it.isAntiAlias = true
      it.color = ResourceUtils.getStyledColor(
        context,
        BACKGROUND_COLOR_ATTR,
        null
      )
    }

    setWillNotDraw(false)
    // The bottom padding is larger because its lower 10dp is the arrow strip below the bubble body
    // drawn in updateBackground.
    setPadding(
      (10 * uiDensity).roundToInt(),
      (5 * uiDensity).roundToInt(),
      (10 * uiDensity).roundToInt(),
      (15 * uiDensity).roundToInt()
    )
    setTextColor(
      ResourceUtils.getStyledColor(
        context,
        TEXT_COLOR_ATTR,
        null
      )
    )
  }

  /**
   * Returns the current screen dimensions in pixels
   */
  private fun getScreenMaxPos(): IntArray {
    return screenMaxPos.also { pos ->
      context.resources.displayMetrics.also {
        pos[0] = it.widthPixels
        pos[1] = it.heightPixels
      }

    }
  }

  /**
   * Sets the hangIn view for this tooltip.
   *
   * @param hangIn The hangIn view.
   */
  private fun setHangIn(hangIn: ViewGroup?) {
    // Detach from the previous parent first, since addView fails for a view that already has one.
    this.hangIn?.removeView(this)
    this.hangIn = hangIn
    if (hangIn != null) {
      hangIn.addView(this, ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      ))
    }
  }

  private fun setOffsetThumbX(offsetThumbX: Float) {
    if (offsetThumbX != this.offsetThumbX) {
      this.offsetThumbX = offsetThumbX
      updateBackground()
    }
  }

  @Synchronized
  private fun updateBackground() {
    // The body spans the full width and height minus 10dp. The arrow's 20dp base is clamped to the
    // width; its tip is not. Example: width 200px, density 2, offset 0 puts the tip at x 100 on
    // the bottom edge and the base from 80 to 120 at height-20.
    val pixel10 = 10 * uiDensity
    val arrowWidth = 20 * uiDensity
    val rightBound = width / 2f
    val relativeThumbX = rightBound + offsetThumbX

    backgroundPath.reset()
    backgroundPath.moveTo(0f, 0f)
    backgroundPath.lineTo(width.toFloat(), 0f)
    backgroundPath.lineTo(width.toFloat(), height - pixel10)
    backgroundPath.lineTo(clamp(relativeThumbX + arrowWidth / 2, 0f, width.toFloat()), height - pixel10)
    backgroundPath.lineTo(relativeThumbX, height.toFloat())
    backgroundPath.lineTo(clamp(relativeThumbX - arrowWidth / 2, 0f, width.toFloat()), height.toInt() - pixel10)
    backgroundPath.lineTo(0f, height.toInt() - pixel10)
    backgroundPath.lineTo(0f, 0f)
    backgroundPath.close()
  }

  override fun onDraw(canvas: Canvas) {
    // The bubble is painted before the text so the text sits on top.
    canvas.drawPath(backgroundPath, backgroundPaint)
    super.onDraw(canvas)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The path depends on width and height, so it is rebuilt whenever the layout size changes.
    updateBackground()
  }

  /**
   * Removes the [ImgLyTooltip] from its parent.
   */
  fun remove() {
    this.setHangIn(null)
    relativeTo = null
  }


  /**
   * Updates the [ImgLyTooltip] text and position.
   *
   */
  fun update(text: String, relativeX: Float = this.relativeX, relativeY: Float = this.relativeY) {
    // Omitted offsets reuse the last stored ones, which for x is the clamped value.
    setText(text)
    updatePos(relativeX, relativeY)
  }

  /**
   * Updates the [ImgLyTooltip] position. The [relativeX] and [relativeY] is an offset to the [relativeTo] view.
   */
  fun updatePos(relativeX: Float, relativeY: Float) {
    relativeTo?.getLocationOnScreen(relativeToScreenPosition)
    this.getLocationOnScreen(thisScreenPosition)

    // Keeps the bubble center between width/2 and screenWidth-width/2 on screen. Example: width
    // 200, anchor at screen x 0, request 50 clamps to 100.
    val realRelativeX = clamp(
        relativeX,
        width / 2f - relativeToScreenPosition[0],
        getScreenMaxPos()[0] - width / 2f - relativeToScreenPosition[0]
    )
    this.relativeX = realRelativeX
    this.relativeY = relativeY

    // In that example the offset is -50, moving the arrow left so it still points at x 50.
    setOffsetThumbX(relativeX - realRelativeX)

    // x minus its own screen x converts screen to parent coordinates; adding the anchor's screen x
    // gives the anchor's origin there.
    val trueStartX = this.x - thisScreenPosition[0] + relativeToScreenPosition[0]
    val trueStartY = this.y - thisScreenPosition[1] + relativeToScreenPosition[1]


    // Centers the bubble on the point and places its bottom edge, the arrow tip, at relativeY.
    translationX = realRelativeX + trueStartX - width / 2f
    translationY = relativeY + trueStartY - height
  }



}
