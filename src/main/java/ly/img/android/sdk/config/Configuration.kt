package ly.img.android.sdk.config

/**
 * Returns null when block needs a class missing at runtime.
 */
inline fun <T>skipIfNotExists(block: () -> T) = try {
    block()
} catch (e: NoClassDefFoundError) {
    null
}
