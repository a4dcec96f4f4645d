package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

/**
 * Base for devices that produce images. The preview getters without a mode argument all default to
 * the FIT aspect mode.
 */
public abstract class ImageDevice extends Device {
    public enum Rotation {
        /**
         * Quarter turns stored in radians, rounded; for example, 90 degrees is pi/2, about 1.5708.
         */
        ROTATION_0(0.0f),
        ROTATION_90(1.5708f),
        ROTATION_180(3.141592f),
        ROTATION_270(4.71239f);

        final float radians;

        Rotation(float value) {
            radians = value;
        }
    }

    public interface FrameCallback {
        void onFrame(@NonNull ImageDeviceFrame frame);
    }

    /**
     * Returns a Preview View for the image device, using the FIT aspect mode.
     */
    public ImagePreviewView getPreviewView() {
        // Same result as getPreviewTextureView, which means a TextureView-based preview in FIT
        // mode.
        return getPreviewTextureView();
    }

    /**
     * Returns a Preview View for the image device.
     * @param mode The aspect mode.
     */
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode mode) {
        return getPreviewTextureView(mode);
    }

    /**
     * Returns a TextureView instance for displaying the visual input from this device.
     */
    public ImagePreviewView getPreviewTextureView() {
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns a TextureView instance for displaying the visual input from this device.
     * @param mode The aspect mode.
     */
    public abstract ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode mode);

    /**
     * Returns a SurfaceView instance for displaying the visual input from this device.
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns a SurfaceView instance for displaying the visual input from this device.
     * @param mode The aspect mode.
     */
    public abstract ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode mode);

    /**
     * Returns a SurfaceTarget for displaying the visual input from this device.
     */
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        return getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns a SurfaceTarget for displaying the visual input from this device.
     * @param mode The aspect mode.
     */
    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode mode);

    /**
     * Sets the transient rotation value for the image source.
     */
    public void setRotation(Rotation rotation) {
        // Forwards the preset radians to the abstract float overload, which is also what automatic
        // handset rotation calls.
        setRotation(rotation.radians);
    }

    /**
     * Sets the transient rotation value for the image source.
     */
    @Override
    public abstract void setRotation(float radians);

    /**
     * Tells this device whether it should be rotated automatically when configuration changes occur
     * such as orientation.
     */
    public abstract void rotateOnConfigurationChanges(boolean value);


    /**
     * Returns whether this device will be rotated automatically when configuration changes occur
     * such as orientation.
     */
    public abstract boolean willRotateOnConfigurationChanges();


    /**
     * Sets the callback to be called for every frame.
     */
    public abstract void setOnFrameCallback(FrameCallback callback);
}
