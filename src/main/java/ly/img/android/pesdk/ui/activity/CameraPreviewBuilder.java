/*
 * Builds an intent for CameraPreviewActivity and starts it for a result from an Activity, a
 * framework Fragment or an AndroidX Fragment. Each start first checks the camera feature through
 * PESDK, then wraps the caller in a ResultDelegator and hands the preview permission set to the
 * inherited start method. The settings setters return this so that calls can be chained.
 */
package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.constant.ERROR;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.ui.utils.PermissionRequest;

public class CameraPreviewBuilder extends ImgLyIntent {
    /**
     * Set in a static initializer and passed to the superclass by the Activity constructor as the
     * target of the intent.
     */
    public static final Class activityClass;

    static {
        activityClass = CameraPreviewActivity.class;
    }

    public CameraPreviewBuilder(Intent intent) {
        super(intent);
    }

    @Override
    public void startActivityForResult(Activity activity, int requestCode) {
        // The feature check comes before the delegator is built and before the permission request,
        // so missing-feature handling through ERROR runs before any launch attempt.
        if (!PESDK.hasFeature(Feature.CAMERA)) {
            ERROR.throwIfNotAvailableFeature(Feature.CAMERA);
        }
        startActivityForResult(new ResultDelegator(activity), requestCode, PermissionRequest.NEEDED_PREVIEW_PERMISSIONS);
    }

    public CameraPreviewBuilder(Activity activity) {
        super(activity, activityClass);
    }

    /**
     * @deprecated Please use {@link #setSettingsList(PhotoEditorSettingsList)}
     */
    @Override
    @Deprecated
    public CameraPreviewBuilder setSettingsList(SettingsList list) {
        super.setSettingsList(list);
        return this;
    }

    /**
     * A typed overload for photo editor settings. It calls the same super method as the deprecated
     * SettingsList version.
     */
    public CameraPreviewBuilder setSettingsList(PhotoEditorSettingsList list) {
        super.setSettingsList(list);
        return this;
    }

    @Override
    public void startActivityForResult(Fragment fragment, int requestCode) {
        if (!PESDK.hasFeature(Feature.CAMERA)) {
            ERROR.throwIfNotAvailableFeature(Feature.CAMERA);
        }
        startActivityForResult(new ResultDelegator(fragment), requestCode, PermissionRequest.NEEDED_PREVIEW_PERMISSIONS);
    }

    /**
     * Does the same as the other two overloads; only the ResultDelegator constructor differs.
     */
    public void startActivityForResult(androidx.fragment.app.Fragment fragment, int requestCode) {
        if (!PESDK.hasFeature(Feature.CAMERA)) {
            ERROR.throwIfNotAvailableFeature(Feature.CAMERA);
        }
        startActivityForResult(new ResultDelegator(fragment), requestCode, PermissionRequest.NEEDED_PREVIEW_PERMISSIONS);
    }

}
