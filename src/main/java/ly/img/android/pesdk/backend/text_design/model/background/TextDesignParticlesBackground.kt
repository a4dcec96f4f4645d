/*
 * Scatters randomly placed, tinted images around a text design, keeping them outside the inset
 * area that holds the text. Placement is done in a square grid of PRECISION units and scaled to
 * pixels only when drawing. Every random value comes from pseudoRandom in a fixed order: positions
 * first, then an image and an alpha per accepted particle. Changing that order changes the output
 * for the same generator state.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

open class TextDesignParticlesBackground(
    private val images: List<ImageSource>,
    private val relativeParticleRadius: Float = 0.04f,
    private val maxParticleCount: Int = 50
) : TextDesignBackground {

    val paint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().also {
            it.isAntiAlias = true
            it.isFilterBitmap = true
        }
    }

    override fun render(
        canvas: Canvas,
        size: SizeValue,
        relativeInsets: MultiRect,
        tintColor: Int,
        pseudoRandom: PseudoRandom
    ) {
        // There must be at least one image to pick from, or rendering fails.
        if (images.isEmpty()) {
            throw RuntimeException("Images are empty!")
        }

        // The area the particles must avoid. Vertical insets are multiplied by size.aspect()
        // before rounding, while horizontal ones are not.
        val bounds = MultiRect.obtain(0f, 0f, PRECISION.toFloat(), PRECISION.toFloat())

        // add values from relative insets. Multiply is used cause insets are relative values.
        bounds.top += (relativeInsets.top * PRECISION * size.aspect()).roundToInt()
        bounds.left += (relativeInsets.left * PRECISION).roundToInt()
        bounds.right -= (relativeInsets.right * PRECISION).roundToInt()
        bounds.bottom -= (relativeInsets.bottom * PRECISION * size.aspect()).roundToInt()

        // Particles in image space
        var tries = 0

        val createdParticles = ArrayList<TextDesignParticle>()

        // The loop stops at maxParticleCount particles or after MAX_TRIES attempts, whichever
        // comes first, so it always ends even when space runs out.
        while (createdParticles.size < maxParticleCount && tries < MAX_TRIES) {
            tries++
            val r = (relativeParticleRadius * PRECISION).roundToInt()
            val r1 = (relativeParticleRadius * PRECISION * size.aspect()).roundToInt()
            // The centre is kept at least one radius from each border. Example: radius 0.04 gives
            // r = 40 and x in 40..960, so the particle stays inside 0..1000.
            val x = pseudoRandom.next((r)..(PRECISION - r))
            val y = pseudoRandom.next((r1)..(PRECISION - r1))

            val particle = TextDesignParticle(
                MultiRect.obtain(
                    (x - r).toFloat(), (y - r1).toFloat(),
                    (x + r).toFloat(), (y + r1).toFloat()
                )
            )

            // A candidate is kept only if it misses the text area and every particle already
            // placed. Otherwise the attempt is spent with nothing added.
            if (
                !particle.frame.intersect(bounds) &&
                createdParticles.hasNoCollision(particle.frame)
            ) {
                createdParticles += particle
            }
        }

        paint.setTintColorFilter(tintColor)

        canvas.save()
        createdParticles.forEach { p ->
            val image = pseudoRandom.pickNext(images)
            // Each particle gets its own random alpha from 140..230, set after the tint.
            paint.alpha = pseudoRandom.next(140..230)
            // The content frame is scaled from PRECISION units to pixels by width/1000 and
            // height/1000.
            canvas.drawImage(
                image,
                // here the values are still in x1000 mode
                p.contentFrame.scaleSize(size.width / PRECISION, size.height / PRECISION),
                paint,
                ImageDrawMode.FIT
            )
            p.contentFrame.recycle()
        }
        canvas.restore()
    }

    /**
     * Returns true when the rectangle overlaps no frame in the list, including when the list is
     * empty.
     */
    private fun List<TextDesignParticle>.hasNoCollision(rect: MultiRect): Boolean {
        return none { rect.intersect(it.frame) }
    }

    companion object {
        const val MAX_TRIES = 1000
        const val PRECISION = 1000
    }
}
