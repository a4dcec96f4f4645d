/*
 * Describes one particle by a frame in units of thousandths of the design, and derives a smaller
 * content rectangle inside it. Equality, hashing and overlap tests all depend only on the frame.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Description of a particle.
 *
 * @param frame All position values are a int x1000 values.
 */
data class TextDesignParticle(val frame: MultiRect) {

    /**
     * Each read obtains a new pooled rectangle, which the caller is expected to recycle.
     */
    val contentFrame: MultiRect get() {
        // The inset is 10% of the frame width on every side, vertical ones included. Example: an
        // 80-wide frame shrinks by 8 on each side.
        val particleContentSquareSize = frame.width * 0.1f
        return MultiRect.obtain(frame).also { rect ->
            rect.top += particleContentSquareSize
            rect.left += particleContentSquareSize
            rect.right -= particleContentSquareSize
            rect.bottom -= particleContentSquareSize
        }
    }

    /**
     * Two particles are equal when their frames are equal, whatever else differs.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is TextDesignParticle -> false
            else -> frame == other.frame
        }
    }

    override fun hashCode(): Int {
        return frame.hashCode()
    }

    internal fun intersect(particle: TextDesignParticle): Boolean {
        return frame.intersect(particle.frame)
    }
}
