/*
 * Checks the camera and capture builders against a plain host Activity, reading the intents
 * Robolectric records instead of running other apps. setUp grants the camera and fine location
 * permissions to the application; licence features are granted inside a test and revoked in
 * tearDown. The preview builder must refuse to start without the CAMERA feature and, with it,
 * start CameraPreviewActivity whose content is a GlCameraPreview; the external builders build
 * capture intents only when the package manager reports a camera.
 */
package ly.img.android.pesdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.ViewGroup;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.acs.GlCameraPreview;
import ly.img.android.pesdk.PhotoEditorSettingsList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The camera preview and the system capture apps, started from a host activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private Activity host;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        host = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    @Test
    public void theCameraPreviewOpensOnlyWithTheCameraFeature() {
        CameraPreviewBuilder builder = new CameraPreviewBuilder(host).setSettingsList(new PhotoEditorSettingsList(false));
        // Without the feature, starting throws IllegalStateException and no intent is recorded on
        // the host.
        assertThrows(IllegalStateException.class, () -> builder.startActivityForResult(host, 5));
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        TestLicence.grant(Feature.CAMERA);
        // The same builder succeeds once the feature is granted, passing request code 5 through
        // unchanged.
        builder.startActivityForResult(host, 5);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertEquals(CameraPreviewActivity.class.getName(), started.intent.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its content view is in
        // place to inspect.
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, started.intent).setup().get();
        ViewGroup content = camera.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GlCameraPreview);
    }

    @Test
    public void theSystemCaptureAppsAreAskedForAPhotoOrAVideoWhenThereIsACamera() {
        // The package manager must report a camera for both builders to construct.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        new ExternalImageCaptureBuilder().startActivityForResult(host, 1);
        ShadowActivity.IntentForResult image = shadowOf(host).getNextStartedActivityForResult();
        new ExternalVideoCaptureBuilder().startActivityForResult(host, 2);
        ShadowActivity.IntentForResult video = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, image.intent.getAction());
        assertEquals(1, image.requestCode);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        assertEquals(2, video.requestCode);

        // With the camera feature reported absent, both constructors throw
        // IllegalArgumentException.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertThrows(IllegalArgumentException.class, ExternalImageCaptureBuilder::new);
        assertThrows(IllegalArgumentException.class, ExternalVideoCaptureBuilder::new);
    }
}
