package ly.img.android.pesdk.backend.model

/**
 * App-wide switches of the editor's Android behaviour.
 */
object AndroidConfiguration {
    /** Ask for the notification permission (Android 13+) before an export. */
    @JvmStatic
    var askNotificationPermission = true

    /** Use Android 13's photo picker to pick gallery images. */
    @JvmStatic
    var useAndroid13GalleryPicker = true
}
