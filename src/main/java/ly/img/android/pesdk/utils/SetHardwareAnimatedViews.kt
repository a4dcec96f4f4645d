/*
 * Saves each non-null view's layer type and switches the view to a hardware layer when the
 * animation starts, then restores the saved types when it ends; null views are skipped.
 */
package ly.img.android.pesdk.utils

import android.animation.Animator
import android.view.View

/**
 * Puts the views on a hardware layer while the animation runs.
 */
class SetHardwareAnimatedViews(private vararg val views: View?) : Animator.AnimatorListener {
    private val layerTypes = IntArray(views.size)

    override fun onAnimationStart(animation: Animator) {
        views.forEachIndexed { i, view ->
            if (view != null) {
                layerTypes[i] = view.layerType
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        views.forEachIndexed { i, view -> view?.setLayerType(layerTypes[i], null) }
    }

    /**
     * Nothing is done here, because Animator follows a cancel with onAnimationEnd, which restores
     * the layers.
     */
    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
