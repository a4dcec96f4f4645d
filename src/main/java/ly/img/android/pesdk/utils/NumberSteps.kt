package ly.img.android.pesdk.utils

/**
 * @return the multiple of [step] nearest to the value
 */
fun Long.roundToNextStep(step: Long): Long = Math.floorDiv(this + step / 2, step) * step
