/*
 * Extends the bounding box with two touchable adjuster lines at the middle of its left and right
 * sides. Both lines share the ELEMENT_ADJUST id, so touch handling treats them as one handle type.
 */
package ly.img.android.pesdk.ui.layer

class AdjustableBoundingBoxUIElement : BoundingBoxUIElement() {
  /**
   * The 90-degree rotation turns each line upright along the box side, and its width becomes the
   * handle's length.
   */
  protected val adjusterLines = (0 until 2).map {
    LineUIElement(EdgeUIElement.EDGE_COLOR, LINE_THICKNESS_IN_DP * 2).apply {
      width = LINE_LENGTH_IN_DP * this@AdjustableBoundingBoxUIElement.uiDensity
      touchable = true
      visible = true
      this@AdjustableBoundingBoxUIElement.relativePivot[0] = .5f
      this@AdjustableBoundingBoxUIElement.relativePivot[1] = .5f

      rotation = 90f
    }
  }.alsoAddTo(elements)


  init {
    // Raises the minimum height by one handle length so that a box at minimum size still holds the
    // upright handle.
    minHeight += LINE_LENGTH_IN_DP * uiDensity

    adjusterLines[0].id = ELEMENT_ADJUST
    adjusterLines[1].id = ELEMENT_ADJUST
  }

  override fun onSize(width: Float, height: Float) {
    super.onSize(width, height)

    adjusterLines[0].also {
      it.x = LINE_THICKNESS_IN_DP / 2
      // Puts the handle's midpoint at half the height. With height 100 and a 28-pixel line, y is
      // 36.
      it.y = height / 2f - it.width / 2
    }

    adjusterLines[1].also {
      it.x = LINE_THICKNESS_IN_DP / 2 + width
      it.y = height / 2f - it.width / 2
    }
  }

  companion object {
    @JvmField
    var LINE_LENGTH_IN_DP = 28F
    @JvmField
    val ELEMENT_ADJUST = UIGroupElement.generateID()
  }
}
