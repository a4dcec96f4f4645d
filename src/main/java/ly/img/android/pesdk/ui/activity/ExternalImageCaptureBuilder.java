/*
 * Starts an external camera app to take a still image and return a result, from an Activity, a
 * framework Fragment or an AndroidX Fragment. All three paths pass the preview permissions plus
 * fine location to the inherited start method.
 */
package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.ui.utils.PermissionRequest;

/**
 * A Builder to call an external image camera app.
 */
public class ExternalImageCaptureBuilder extends ImgLyIntent {

    /**
     * Throws an IllegalArgumentException with no message when the device reports no camera
     * feature, so the constructor fails before any intent is handed to the superclass.
     */
    private static Intent getImageCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!IMGLY.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            throw new IllegalArgumentException();
        }

        return intent;
    }

    @Override
    public void startActivityForResult(final Activity activity, int requestCode) {
        // This permission set adds fine location to the preview permissions the camera preview
        // builder asks for.
        startActivityForResult(new ResultDelegator(activity), requestCode, PermissionRequest.NEEDED_PREVIEW_PERMISSIONS_AND_FINE_LOCATION);
    }

    @Override
    public void startActivityForResult(Fragment fragment, int requestCode) {
        startActivityForResult(new ResultDelegator(fragment), requestCode, PermissionRequest.NEEDED_PREVIEW_PERMISSIONS_AND_FINE_LOCATION);
    }

    public void startActivityForResult(androidx.fragment.app.Fragment fragment, int requestCode) {
        startActivityForResult(new ResultDelegator(fragment), requestCode, PermissionRequest.NEEDED_PREVIEW_PERMISSIONS_AND_FINE_LOCATION);
    }

    public ExternalImageCaptureBuilder() {
        super(getImageCaptureIntent());
    }
}
