package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.utils.TransformedVector

/**
 * Base for elements that can be hit by a touch; subclasses report distance in local units.
 */
abstract class TouchableUIElement : UIElement() {
    companion object {
        @JvmField
        var TOUCH_TOLERANCE_IN_DP = 20f
    }

    var touchable = false
    var id = -1

    /**
     * Returns a distance in local coordinates; Float.MAX_VALUE means no hit.
     */
    internal abstract fun getTouchDistance(vectorPos: TransformedVector): Float

    fun canRespondToTouchAt(screenPos: FloatArray) = canRespondToTouchAt(screenPos[0], screenPos[1])
    fun getTouchDistanceInPixel(screenPos: FloatArray) = getTouchDistanceInPixel(screenPos[0], screenPos[1])
    fun isTouchInsideTolerance(screenPos: FloatArray) = isTouchInsideTolerance(screenPos[0], screenPos[1])

    fun canRespondToTouchAt(x: Float, y: Float): Boolean {
        val vec = obtainLocalToWorldTransformedVector()
        vec.setDestinationPosition(x, y)
        val result = canRespondToTouchAt(vec)
        vec.recycle()
        return result
    }

    internal open fun canRespondToTouchAt(vectorPos: TransformedVector): Boolean {
        return touchable && isTouchInsideTolerance(vectorPos)
    }

    /**
     * If the x, y point is near to the UIElement in screen pixels
     * this method returns a positive value between 0 and the absolute tolerance.
     *
     * So if this element wants to be selectable from a distance of 20 px
     * the returned value must be small than 20.
     */
    fun getTouchDistanceInPixel(x: Float, y: Float): Float {
        val vec = obtainLocalToWorldTransformedVector()
        vec.setDestinationPosition(x, y)
        val result = getTouchDistanceInPixel(vec)
        vec.recycle()
        return result
    }

    /**
     * If the x, y point is near to the UIElement in screen pixels
     * this method returns a positive value between 0 and the difference.
     *
     * So if this element wants to be selectable from a distance of 20 px
     * the returned value must be small then 20.
     */
    internal open fun getTouchDistanceInPixel(vectorPos: TransformedVector): Float {
        return if (touchable) {
            // Converts the local distance into screen pixels using the inverse local
            // transformation.
            invertedLocalTransformation.mapRadius(getTouchDistance(vectorPos))
        } else {
            // Untouchable elements report the largest distance so they never win a nearest-element
            // search.
            Float.MAX_VALUE
        }
    }

    open fun isTouchInsideTolerance(x: Float, y: Float): Boolean {
        val vec = obtainLocalToWorldTransformedVector()
        vec.setDestinationPosition(x, y)
        val result = isTouchInsideTolerance(vec)
        vec.recycle()
        return result
    }

    internal open fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        // The comparison is inclusive, so a distance exactly equal to the tolerance still counts
        // as inside.
        return TOUCH_TOLERANCE_IN_DP * uiDensity >= getTouchDistanceInPixel(vectorPos)
    }
}
