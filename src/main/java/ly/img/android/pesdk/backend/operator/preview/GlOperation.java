package ly.img.android.pesdk.backend.operator.preview;

import androidx.annotation.NonNull;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Interface and abstract implementation of the operators for image-texture based image processing.
 *
 * @see ly.img.android.pesdk.backend.model.EventInterface
 * @see ly.img.android.pesdk.backend.model.state.manager.StateModel
 * @see ly.img.android.opengl.textures.GlTexture
 */
public abstract class GlOperation extends GlObject {

    /**
     * Starts dirty so the first render always draws; volatile because flags may be set from event
     * threads while the GL thread reads them.
     */
    private volatile boolean isDirty = true;
    private volatile boolean hasDirtyRedrawRequest = true;
    private volatile boolean isSourceDirty = true;

    private Callback callback;

    protected int stageHeight;
    protected int stageWidth;

    /**
     * needSetup is set to true on {@link #onRelease()}.
     * This will trigger a glSetup call on the next {@link GlOperation#render(GlTexture)} call.
     */
    protected boolean needSetup = true;
    private int lastSourceTextureHandle = -1;
    private long lastSourceTextureChangeCount = -1;

    protected GlOperation() {
    }

    public void flagAsDirty() {
        // Remembers that a redraw was requested while a previous dirty state was still pending.
        hasDirtyRedrawRequest |= isDirty;

        isDirty = true;
        if (callback != null) {
            callback.onDirtyFlag(this);
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    @Override
    public void onRelease() {
        // Dropping the callback and setting needSetup means the next render rebuilds GL objects in
        // the then current context.
        callback = null;
        needSetup = true;
    }

    public GlTexture render(GlTexture sourceTexture) {
        if (needSetup) {
            glSetup();
            needSetup = false;
        }

        // A null source counts as handle 0 and change count 0, so it compares like any other
        // texture.
        int textureHandler = sourceTexture != null ? sourceTexture.getTextureHandle() : 0;
        long changeCount = sourceTexture == null ? 0 : sourceTexture.getChangeCount();

        // A new texture handle or content change marks the output dirty even without a settings
        // event.
        if (lastSourceTextureChangeCount != changeCount || lastSourceTextureHandle != textureHandler) {
            isSourceDirty = true;
            isDirty = true;
        }
        lastSourceTextureHandle = textureHandler;
        lastSourceTextureChangeCount = changeCount;
        GlTexture glTexture = doOperation(sourceTexture);
        return glTexture;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The OpenGL setup function for this {@link GlOperation}
     *
     * @see GlOperation#render(GlTexture)
     */
    protected abstract void glSetup();

    /**
     * Binds event listeners of the given {@link StateHandler} to this operation.
     *
     * @param stateHandler the current state handler for all settings
     */
    public abstract void bindStateHandler(StateHandler stateHandler);

    protected abstract GlTexture doOperation(GlTexture input);

    public void setSize(int glStageWidth, int glStageHeight) {
        stageWidth = glStageWidth;
        stageHeight = glStageHeight;
    }

    @NonNull
    @Override
    public String toString() {
        return "GlOperation{" +
                "id=" + getClass().getName() +
                '}';
    }

    public interface Callback {
        void onDirtyFlag(GlOperation glOperation);
    }
}
