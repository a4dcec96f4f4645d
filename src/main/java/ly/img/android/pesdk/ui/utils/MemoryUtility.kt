package ly.img.android.pesdk.ui.utils

/**
 * The memory the editor can still use.
 */
object MemoryUtility {

    /**
     * @return the bytes the heap can still grow by: the largest heap less what is in use
     */
    @JvmStatic
    fun getMaxFreeMemory(): Long = Runtime.getRuntime().let { it.maxMemory() - (it.totalMemory() - it.freeMemory()) }
}
