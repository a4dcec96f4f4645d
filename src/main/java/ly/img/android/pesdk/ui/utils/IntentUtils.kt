/*
 * Builds intents for choosing images or videos from shared media storage. On Android 13 or later,
 * when AndroidConfiguration enables it, the system photo picker action is used; otherwise the
 * classic pick action is used.
 */
package ly.img.android.pesdk.ui.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import ly.img.android.pesdk.backend.model.AndroidConfiguration

object IntentUtils {
    private fun getPickerIntent(uri: Uri, type: String, allowMultiSelect: Boolean): Intent {
        val intent = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            AndroidConfiguration.useAndroid13GalleryPicker
        ) {
            Intent(MediaStore.ACTION_PICK_IMAGES).also {
                if (allowMultiSelect) {
                    // Multi-select in the photo picker is capped at the system's own limit;
                    // without this extra it allows one item.
                    it.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX,
                        MediaStore.getPickImagesMaxLimit()
                    )
                }
            }
        } else {
            Intent(Intent.ACTION_PICK).also {
                it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiSelect)
            }
        }
        // Data and type are set together because setting either alone clears the other.
        intent.setDataAndType(uri, type)
        return intent
    }

    @JvmStatic
    fun getImagePickerIntent(allowMultiSelect: Boolean): Intent =
        getPickerIntent(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", allowMultiSelect)

    @JvmStatic
    fun getVideoPickerIntent(allowMultiSelect: Boolean): Intent =
        getPickerIntent(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*", allowMultiSelect)
}
