/*
 * Tests the camera preview and tap-to-focus against Robolectric's ShadowCamera. Each test
 * registers cameras with a facing and a sensor orientation, then works through the
 * Camera.getInstance() singleton, which opens one of them. Private fields of the singleton, the
 * renderer and the views are read by reflection to check the computed texture and shape
 * coordinates and the focus area. setUp wraps a VESDK StateHandler in an EditorContext so views
 * built with it can find the handler. tearDown releases the singleton so the next test opens a
 * camera afresh.
 */
package ly.img.android.acs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

import ly.img.android.IMGLY;
import ly.img.android.IMGLYProduct;
import ly.img.android.acs.opengl.renderer.PreviewRenderer;
import ly.img.android.acs.opengl.textures.GlCameraTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.state.CameraState;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext;
import ly.img.android.pesdk.backend.operator.preview.GlCameraInputCorrectionOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxChain;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Job 6: the camera preview opens the back camera, turns and mirrors its frames upright for the
 * display's rotation and fits them into the view; a tap focuses the camera on the tapped area.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private StateHandler stateHandler;
    private Context context;

    /** The editor's context, as the camera's activity is. */
    private static final class EditorContext extends ContextWrapper implements StateHandlerContext {
        /**
         * The handler views reach through getStateHandler(); it is the same one setUp keeps in the
         * outer field, so the test can read CameraState from it.
         */
        private final StateHandler stateHandler;

        EditorContext(Context base, StateHandler stateHandler) {
            super(base);
            this.stateHandler = stateHandler;
        }

        @NotNull
        @Override
        public StateHandler getStateHandler() {
            return stateHandler;
        }
    }

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // The empty braces make an anonymous subclass of SettingsList for the VESDK product.
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK, new SettingsList(IMGLYProduct.VESDK) {
        });
        context = new EditorContext(RuntimeEnvironment.getApplication(), stateHandler);
    }

    @After
    public void tearDown() {
        // Releases the shared camera so its device and state do not carry into the next test.
        Camera.getInstance().release();
    }

    /**
     * Registers a camera in ShadowCamera under the given id, which is the id the camera is later
     * opened with.
     */
    private static void addCamera(int id, int facing, int orientation) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Reads the singleton's private camera field, which is the shadowed device whose parameters
     * and preview state the tests inspect and change.
     */
    private static android.hardware.Camera device() throws Exception {
        Field field = Camera.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (android.hardware.Camera) field.get(Camera.getInstance());
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Parameters are fetched, changed and written back, because a size change only takes effect
     * through setParameters.
     */
    private static void setPreviewSize(int width, int height) throws Exception {
        android.hardware.Camera device = device();
        android.hardware.Camera.Parameters parameters = device.getParameters();
        parameters.setPreviewSize(width, height);
        device.setParameters(parameters);
    }

    private static void setDisplayRotation(int rotation) {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        // Changes the rotation of the default display that the camera's angle correction is
        // computed from.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(rotation);
    }

    @Test
    public void thePreviewOpensTheBackCameraTurnsItsFramesUprightAndFitsThemIn() throws Exception {
        addCamera(0, CameraInfo.CAMERA_FACING_FRONT, 270);
        // The back camera is registered under id 1, not 0, so the later check that id 1 was opened
        // shows the preview picks the back camera rather than the first id.
        addCamera(1, CameraInfo.CAMERA_FACING_BACK, 90);
        GlCameraPreview preview = new GlCameraPreview(context);
        preview.layout(0, 0, 1000, 1000);

        // glSetup runs on the GL thread. The camera opens asynchronously, so the loop keeps idling
        // the main looper until CameraState reports ready, failing after 10 seconds.
        RoxChain.onGl(preview::glSetup);
        long end = System.currentTimeMillis() + 10000;
        while (!stateHandler.getStateModel(CameraState.class).isReady()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(device()).isPreviewing());
        // The preview size is set after opening, so the frame drawn next computes its correction
        // from 640 by 640... rather, from 640 by 480.
        setPreviewSize(640, 480);

        // Drawing one frame on the GL thread makes the renderer fill in its correction
        // coordinates.
        RoxChain.onGl(() -> {
            preview.onDrawGl();
            return null;
        });
        Object renderer = field(preview, GlCameraPreview.class, "cameraRenderer");
        Object correction = field(renderer, PreviewRenderer.class, "inputCorrection");
        // Turned by 90 degrees and flipped upright; 480 by 640 fitted into 1000 by 1000 in clip space.
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, (float[]) field(correction, GlCameraInputCorrectionOperation.class, "textureCoords"), 1e-6f);
        // Worked numbers: turned by 90 degrees, the 640 by 480 frame becomes 480 wide and 640
        // tall. Fitting it into 1000 by 1000 uses the scale min(1000/480, 1000/640) = 1.5625,
        // giving 750 by 1000 pixels, which is ±0.75 in x and ±1 in y of clip space.
        assertArrayEquals(new float[]{-0.75f, 1, -0.75f, -1, 0.75f, 1, 0.75f, -1}, (float[]) field(correction, GlCameraInputCorrectionOperation.class, "shapeCoords"), 1e-6f);
    }

    @Test
    public void theCorrectionFollowsTheDisplayRotationAndMirrorsAFrontCamera() throws Exception {
        addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90);
        setDisplayRotation(Surface.ROTATION_90);
        // Back camera: (sensor 90 − display 90 + 360) % 360 = 0, and a back camera is not
        // mirrored.
        assertEquals(0, Camera.getInstance().getCameraAngleCorrection());
        assertFalse(Camera.getInstance().isPreviewFlipped());
        // Releasing the camera and clearing the camera info make the next getInstance() open the
        // newly registered front camera.
        Camera.getInstance().release();

        ShadowCamera.clearCameraInfo();
        addCamera(0, CameraInfo.CAMERA_FACING_FRONT, 270);
        setDisplayRotation(Surface.ROTATION_0);
        // Front camera: (270 + 0) % 360 = 270, and (360 − 270) % 360 = 90, which is the correction
        // expected here; a front camera's preview is mirrored.
        assertEquals(90, Camera.getInstance().getCameraAngleCorrection());
        assertTrue(Camera.getInstance().isPreviewFlipped());
        setPreviewSize(640, 480);

        // The correction operation is driven on its own, with a 1000 by 1000 size and a camera
        // texture built from null, without a preview view.
        GlCameraInputCorrectionOperation correction = new GlCameraInputCorrectionOperation();
        correction.setSize(1000, 1000);
        GlCameraTexture texture = new GlCameraTexture(null);
        RoxChain.onGl(() -> correction.render(texture));
        // Compared with the back camera's {1, 1, 0, 1, 1, 0, 0, 0} in the first test, these
        // coordinates show the mirroring.
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, (float[]) field(correction, GlCameraInputCorrectionOperation.class, "textureCoords"), 1e-6f);
    }

    @Test
    public void aTapFocusesTheCameraOnTheTappedAreaAndKeepsItsSquare() throws Exception {
        addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90);
        // Asking for the preview size opens the camera, so device() below finds a device to read.
        Camera.getInstance().getPreviewSize();
        android.hardware.Camera device = device();
        android.hardware.Camera.Parameters deviceParameters = device.getParameters();
        // One focus area is allowed, so a tap may set a focus area on the device.
        shadowOf(deviceParameters).setMaxNumFocusAreas(1);
        device.setParameters(deviceParameters);

        FocusRectView view = new FocusRectView(context, null);
        // The view is 1000 by 2000 pixels, so its two axes map onto the camera's 2000-unit range
        // at different scales.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        long now = SystemClock.uptimeMillis();
        // The tap is at x 250, y 500, a quarter of the way across and a quarter of the way down.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 500, 0));

        // The 50 px square around the tap, in -1000..1000 camera coordinates.
        android.hardware.Camera.Area area = device.getParameters().getFocusAreas().get(0);
        // Traced: the 50 px square spans view x 225..275 and y 475..525. In x, the scale is
        // 2000/1000, so x = px × 2 − 1000 gives −550..−450. In y, the scale is 2000/2000, so y =
        // px − 1000 gives −525..−475.
        assertEquals(new Rect(-550, -525, -450, -475), area.rect);
        assertEquals(1000, area.weight);
        // The tap also started an autofocus run on the device.
        assertTrue(shadowOf(device).hasRequestedAutoFocus());

        // The pooled rect the tap used is handed out again; the drawn square stays where it was.
        MultiRect reused = MultiRect.obtain(1f, 2f, 3f, 4f);
        // Traced: 250 ± 25 and 500 ± 25. The view's focusArea keeps these values even after the
        // pool hands out a rect with other values.
        assertEquals(new android.graphics.RectF(225, 475, 275, 525), new android.graphics.RectF((MultiRect) field(view, FocusRectView.class, "focusArea")));
        reused.recycle();
        // Completes the pending autofocus with success so the focus request started by the tap
        // finishes.
        shadowOf(device).invokeAutoFocusCallback(true, device);
    }
}
