package ly.img.android.sdk.config

/**
 * A custom theme; read, but themes are not applied at runtime on Android.
 */
class Theme
