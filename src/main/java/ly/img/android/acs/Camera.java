package ly.img.android.acs;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;

import ly.img.android.IMGLY;

/**
 * The device camera the preview shows: the first back camera, or the first camera if there is no
 * back one. It is opened on first use and stays open until {@link #release()}.
 */
public class Camera {

    /**
     * Told when an auto focus that {@link #setFocus(List)} started has ended.
     */
    public interface AutoFocusCallback {
        void onAutoFocus(boolean success, Camera camera);
    }

    /**
     * A preview size in camera pixels: width is the camera sensor's long side.
     */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * One camera object per process. getInstance is synchronized so that two threads can't make
     * two.
     */
    private static Camera instance;

    private android.hardware.Camera camera;
    private final CameraInfo cameraInfo = new CameraInfo();
    private AutoFocusCallback autoFocusCallback;

    public static synchronized Camera getInstance() {
        if (instance == null) {
            instance = new Camera();
        }
        return instance;
    }

    /**
     * @return the opened camera, or null if the device has none or it can't be opened
     */
    @Nullable
    private synchronized android.hardware.Camera open() {
        if (camera == null) {
            int count = android.hardware.Camera.getNumberOfCameras();
            if (count <= 0) {
                return null;
            }
            int id = 0;
            // Stops at the first back camera. id stays 0 when none faces back.
            for (int i = 0; i < count; i++) {
                android.hardware.Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            // Read again because, when no camera faces back, the loop leaves cameraInfo holding
            // the last camera rather than camera 0.
            android.hardware.Camera.getCameraInfo(id, cameraInfo);
            try {
                // open throws RuntimeException when the camera is in use or can't be reached, and
                // that counts as no camera.
                camera = android.hardware.Camera.open(id);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return camera;
    }

    /**
     * @return the size of the frames the preview gets, null if the camera can't be opened
     */
    @Nullable
    public Size getPreviewSize() {
        android.hardware.Camera camera = open();
        if (camera == null) {
            return null;
        }
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        return size != null ? new Size(size.width, size.height) : null;
    }

    /**
     * @return the clockwise rotation in degrees that shows the camera's frames upright on the
     * display as it is turned now; for a front camera it also undoes the mirroring's turn
     */
    public int getCameraAngleCorrection() {
        // Called so that cameraInfo is filled. The returned camera is not needed here.
        open();
        // Surface.ROTATION_* run from 0 to 3, so this gives 0, 90, 180 or 270.
        int degrees = getDisplayRotation() * 90;
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: orientation 270 with the display at 90 gives (360 - 0) % 360 = 0. The
            // outer % keeps 360 out. Back example: orientation 90 with the display at 270 gives
            // (90 - 270 + 360) % 360 = 180.
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
    }

    /**
     * @return true for a front camera, whose preview is shown mirrored
     */
    public boolean isPreviewFlipped() {
        open();
        return cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
    }

    private static int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) IMGLY.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // Falls back to no rotation when the window service or its display is missing.
        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        return display != null ? display.getRotation() : Surface.ROTATION_0;
    }

    /**
     * Lets the camera draw its preview into the texture.
     */
    public void setSurfaceTexture(SurfaceTexture texture) {
        android.hardware.Camera camera = open();
        if (camera != null) {
            try {
                camera.setPreviewTexture(texture);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startPreview() {
        android.hardware.Camera camera = open();
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void setAutoFocusCallback(AutoFocusCallback callback) {
        this.autoFocusCallback = callback;
    }

    /**
     * Focuses and meters on the areas (in the camera's -1000..1000 coordinates) where the camera
     * supports it, then starts an auto focus that ends at the callback.
     */
    public void setFocus(List<Area> areas) {
        android.hardware.Camera camera = open();
        if (camera == null) {
            return;
        }
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        // Each kind of area is set only where the camera supports at least one of it.
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        camera.setParameters(parameters);
        // Cancels any focus still running, so the new areas take effect with this autoFocus.
        camera.cancelAutoFocus();
        camera.autoFocus((success, device) -> {
            // Read when focus ends, so the callback current then is told, not the one set when
            // focus began.
            AutoFocusCallback callback = autoFocusCallback;
            if (callback != null) {
                // This is the wrapper, not the android.hardware.Camera device.
                callback.onAutoFocus(success, this);
            }
        });
    }

    /**
     * Closes the camera; the next use opens it again.
     */
    public synchronized void release() {
        if (camera != null) {
            // The preview is stopped before release. camera is set to null so the next open()
            // opens it anew.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
