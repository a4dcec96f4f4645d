package ly.img.android.acs.opengl.textures;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import androidx.annotation.Nullable;

import ly.img.android.opengl.textures.GlTexture;

/**
 * The external (OES) texture the camera draws its preview frames into, through its
 * {@link SurfaceTexture}.
 */
public class GlCameraTexture extends GlTexture {

    @Nullable
    private SurfaceTexture surfaceTexture;
    @Nullable
    private final Runnable onFrameAvailable;
    /**
     * Volatile because the listener sets it on the camera's thread, while the GL thread reads and
     * clears it.
     */
    private volatile boolean frameAvailable = false;

    /**
     * @param onFrameAvailable called, on any thread, when the camera has a new frame
     */
    public GlCameraTexture(@Nullable Runnable onFrameAvailable) {
        super(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        this.onFrameAvailable = onFrameAvailable;
    }

    /**
     * @return the surface texture of this texture's handle in the current GL context
     */
    public SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            // Attaching first gives the texture a handle, which the SurfaceTexture is created on.
            attach();
            surfaceTexture = new SurfaceTexture(getTextureHandle());
            surfaceTexture.setOnFrameAvailableListener(texture -> {
                frameAvailable = true;
                if (onFrameAvailable != null) {
                    onFrameAvailable.run();
                }
            });
        }
        return surfaceTexture;
    }

    /**
     * Takes the camera's newest frame into the texture, if a new one came.
     */
    public void updateTexImage() {
        if (frameAvailable && surfaceTexture != null) {
            // Cleared before updateTexImage, so a frame arriving meanwhile sets it again and is
            // not lost.
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            textureChanged();
        }
    }

    @Override
    public boolean isExternalTexture() {
        return true;
    }

    @Override
    protected void onAttach(int textureUnit) {
    }

    @Override
    public void onRelease() {
        if (surfaceTexture != null) {
            // Released before super.onRelease and set to null, so a later getSurfaceTexture makes
            // a new one.
            surfaceTexture.release();
            surfaceTexture = null;
        }
        super.onRelease();
    }
}
