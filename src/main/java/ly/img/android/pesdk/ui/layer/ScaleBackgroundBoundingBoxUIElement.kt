/*
 * Extends a bounding box with two arrow thumbs, one centred above and one centred below it. Their
 * distance from the box scales with the larger of the last size given to setSize. The thumbs stay
 * hidden and untouchable until enableBackgroundAdjustThumbs is switched on.
 */
package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.kotlin_extension.butMin

import kotlin.math.max

class ScaleBackgroundBoundingBoxUIElement(
    thumbAlignment: Int
) : BoundingBoxUIElement() {

    companion object {
        @JvmField var LINE_LENGTH_IN_DP = 28f
        @JvmStatic val ELEMENT_ADJUST_BACKGROUND = UIGroupElement.generateID()
    }

    protected val arrowThumbs: List<ArrowThumbUIElement>
    var enableBackgroundAdjustThumbs = false
        set(value) {
            // Thumbs are only touched on an actual change, and visibility and touchability always
            // move together.
            if (field != value) {
                arrowThumbs.forEach {
                    it.visible = value
                    it.touchable = value
                }
            }
            field = value
        }

    var relativeBackgroundSize: Float = 0f
    protected var actualWidth = 0f
    protected var actualHeight = 0f

    init {
        arrowThumbs = MutableList(2) { ArrowThumbUIElement(ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER, thumbAlignment) }
            .also { list ->
                list.forEach { arrowThumbUIElement ->
                    // applies to this bounding box itself, not to the thumb
                    width = LINE_LENGTH_IN_DP * uiDensity
                    arrowThumbUIElement.touchable = enableBackgroundAdjustThumbs
                    arrowThumbUIElement.visible = enableBackgroundAdjustThumbs
                }
            }.alsoAddTo(elements)
        // The line length is added to the minimum height. That minimum is also used as the lower
        // bound for the thumb distance in onSize.
        minHeight += LINE_LENGTH_IN_DP * uiDensity

        // Both thumbs share one id, so a touch on either one is reported the same way.
        arrowThumbs[0].id = ELEMENT_ADJUST_BACKGROUND
        arrowThumbs[1].id = ELEMENT_ADJUST_BACKGROUND

        relativeBackgroundSize = .1f
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)

        // For a size of 800 by 600 at 0.1, the raw value is 80 before butMin(minHeight) applies.
        val lineLength = (max(actualWidth, actualHeight) * relativeBackgroundSize).butMin(minHeight)

        with(arrowThumbs[0]) {
            x = width / 2f
            y = 0f - lineLength
        }

        with(arrowThumbs[1]) {
            x = width / 2f
            y = height + lineLength
            // The lower thumb is turned half round so that it points away from the box.
            rotation = 180f
        }
    }

    override fun setSize(width: Float, height: Float) {
        // Stored before super.setSize so that onSize, if reached from there, sees the new size.
        actualWidth = width
        actualHeight = height
        super.setSize(width, height)
    }
}
