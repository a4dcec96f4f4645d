package ly.img.android.pesdk.utils

/**
 * A value that a called function can set for its caller.
 */
class PointerValue<T>(var value: T)
