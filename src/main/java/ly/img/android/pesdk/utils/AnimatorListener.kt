/*
 * Adapts optional lambdas to Animator.AnimatorListener and skips onEnd for an animation that was
 * cancelled. The Animator calls cancel before end, so the flag set in cancel suppresses onEnd
 * while onFinally still runs.
 */
package ly.img.android.pesdk.utils

import android.animation.Animator

/**
 * An [Animator.AnimatorListener] made of functions; [onFinally] runs after an end or a cancel.
 */
class AnimatorListener(
    private val onStart: (() -> Unit)? = null,
    private val onEnd: (() -> Unit)? = null,
    private val onCancel: (() -> Unit)? = null,
    private val onRepeat: (() -> Unit)? = null,
    private val onFinally: (() -> Unit)? = null
) : Animator.AnimatorListener {
    private var canceled = false

    override fun onAnimationStart(animation: Animator) {
        // Reset on every start, so a listener reused after a cancel reports the next normal end.
        canceled = false
        onStart?.invoke()
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!canceled) onEnd?.invoke()
        onFinally?.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {
        canceled = true
        onCancel?.invoke()
    }

    override fun onAnimationRepeat(animation: Animator) {
        onRepeat?.invoke()
    }
}
