package ly.img.android.pesdk.backend.brush.models

/**
 * A brush: its radius relative to the image's shorter side, its hardness (0 soft to 1 hard edge)
 * and its colour. Stamps are set one tenth of the radius apart.
 */
data class Brush(val radius: Double, val hardness: Double, val color: Int) {
    /**
     * Example: radius 0.05 sets stamps 0.005 apart, in the same relative units as the radius.
     */
    val stepSize: Double get() = radius / 10
}
