package ly.img.android.pesdk.utils

/**
 * Progress over nested levels: level 0 counts the main steps, each deeper level the part of one
 * step of the level above it.
 */
class LevelProgress {
    private val progress = LongArray(LEVELS)
    private val max = LongArray(LEVELS)

    @Synchronized
    fun setLevelProgress(level: Int, progress: Long, max: Long) {
        // level must be 0 to 3, or the array access throws.
        this.progress[level] = progress
        this.max[level] = max
        // A new value on one level starts the levels below it anew.
        for (i in level + 1 until LEVELS) {
            this.progress[i] = 0
            this.max[i] = 0
        }
    }

    @Synchronized
    fun reset() {
        progress.fill(0)
        max.fill(0)
    }

    /**
     * @return the progress from 0 to 1; for example 2 of 4 steps with half of the third step done
     * below it gives 0.625
     */
    val progressF: Float
        @Synchronized get() {
            var result = 0.0
            var scale = 1.0
            for (i in 0 until LEVELS) {
                // A level without a maximum ends the sum, so any deeper levels are ignored even if
                // they are set.
                if (max[i] <= 0) break
                result += scale * progress[i] / max[i]
                // Each deeper level counts within one step of the level above. For 2 of 4 and then
                // 1 of 2, the result is 0.5 + 0.5 × 0.25.
                scale /= max[i]
            }
            return result.toFloat().coerceIn(0f, 1f)
        }

    companion object {
        private const val LEVELS = 4
    }
}
