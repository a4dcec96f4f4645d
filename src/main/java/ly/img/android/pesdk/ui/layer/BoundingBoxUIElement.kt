/*
 * Draws a box frame from four corner elements and four lines that join them, with a small gap at
 * each corner. Each corner has its own id, so a touch can be traced to the corner that was hit.
 * onSize first places the corners at the box's corners and then spans the lines between the
 * corners' local bounds, so the corners must be placed before the lines. The reported world size
 * includes padding on every side.
 */
package ly.img.android.pesdk.ui.layer

open class BoundingBoxUIElement : UIGroupElement() {
  private val edgeTopLeft: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.TOP_LEFT).also {
    it.id = ELEMENT_TOP_LEFT
  }.alsoAddTo(elements)
  private val edgeTopRight: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT).also {
    it.id = ELEMENT_TOP_RIGHT
  }.alsoAddTo(elements)
  private val edgeBottomLeft: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT).also {
    it.id = ELEMENT_BOTTOM_LEFT
  }.alsoAddTo(elements)
  private val edgeBottomRight: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT).also {
    it.id = ELEMENT_BOTTOM_RIGHT
  }.alsoAddTo(elements)

  /**
   * Index 0 is the top line, 1 the bottom, 2 the left and 3 the right.
   */
  private val lines = (0 until 4).map {
    LineUIElement(thickness = LINE_THICKNESS_IN_DP)
  }.alsoAddTo(elements)

  init {
    // The minimum size fits two corner elements and two gaps, converted from dp to pixels, so the
    // lines never get negative length.
    minWorldWidth = (EdgeUIElement.EDGE_WIDTH_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity
    minWorldHeight = (EdgeUIElement.EDGE_HEIGHT_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity

    relativePivot[0] = .5f
    relativePivot[1] = .5f
  }

  /**
   * The getter adds the padding on both sides while the setter stores the raw value. At density 2,
   * reading after setting 100 gives 132.
   */
  override var worldWidth: Float
    get() = super.worldWidth + PADDING_IN_DP * uiDensity * 2
    set(value) {super.worldWidth = value}
  override var worldHeight: Float
    get() = super.worldHeight + PADDING_IN_DP * uiDensity * 2
    set(value) {super.worldHeight = value}

  /**
   * edgeTopLeft is not moved here, and the other three corners are placed relative to the width
   * and height.
   */
  override fun onSize(width: Float, height: Float) {
    edgeTopRight.x = width
    edgeTopRight.y = 0f
    edgeBottomRight.x = width
    edgeBottomRight.y = height
    edgeBottomLeft.x = 0f
    edgeBottomLeft.y = height

    lines[0].also {
      val lt = edgeTopLeft.obtainLocalBounds()
      val edge = edgeTopRight.obtainLocalBounds()
      // The line runs from just past the top-left corner to just before the top-right corner. At
      // density 2, with corners ending at x=20 and starting at x=180, it spans 30 to 170.
      it.setPos(lt.right + EDGE_LINE_GAP_IN_DP * uiDensity, lt.top, edge.left - EDGE_LINE_GAP_IN_DP * uiDensity, edge.top, LineUIElement.ThicknessDirection.TOP)
      lt.recycle()
      edge.recycle()
    }

    lines[1].also {
      val lt = edgeBottomLeft.obtainLocalBounds()
      val edge = edgeBottomRight.obtainLocalBounds()
      it.setPos(lt.right + EDGE_LINE_GAP_IN_DP * uiDensity, lt.bottom, edge.left - EDGE_LINE_GAP_IN_DP * uiDensity, edge.bottom, LineUIElement.ThicknessDirection.TOP)
      lt.recycle()
      edge.recycle()
    }


    lines[2].also {
      val lt = edgeTopLeft.obtainLocalBounds()
      val edge = edgeBottomLeft.obtainLocalBounds()
      // The left side starts below the top-left corner and ends above the bottom-left corner, each
      // inset by the gap.
      it.setPos(lt.left, lt.bottom + EDGE_LINE_GAP_IN_DP * uiDensity, edge.left, edge.top - EDGE_LINE_GAP_IN_DP * uiDensity, LineUIElement.ThicknessDirection.TOP)
      lt.recycle()
      edge.recycle()
    }

    lines[3].also {
      val edge = edgeTopRight.obtainLocalBounds()
      val lt = edgeBottomRight.obtainLocalBounds()
      // The right side is laid out from the bottom-right corner up to the top-right corner. Each
      // pooled bounds object is recycled after use.
      it.setPos(lt.right, lt.top - EDGE_LINE_GAP_IN_DP * uiDensity, edge.right, edge.bottom + EDGE_LINE_GAP_IN_DP * uiDensity, LineUIElement.ThicknessDirection.TOP)
      edge.recycle()
      lt.recycle()
    }
  }

  companion object {
    /**
     * The sizes are in dp, and each corner id is generated once when the companion object is
     * initialised.
     */
    @JvmStatic
    val PADDING_IN_DP = 8F
    @JvmStatic
    val EDGE_LINE_GAP_IN_DP = 5F
    @JvmStatic
    val LINE_THICKNESS_IN_DP = 2f
    @JvmStatic
    val ELEMENT_TOP_LEFT = UIGroupElement.generateID()
    @JvmStatic
    val ELEMENT_TOP_RIGHT = UIGroupElement.generateID()
    @JvmStatic
    val ELEMENT_BOTTOM_LEFT = UIGroupElement.generateID()
    @JvmStatic
    val ELEMENT_BOTTOM_RIGHT = UIGroupElement.generateID()
  }
}
