package ly.img.android.pesdk.backend.layer.base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import ly.img.android.PESDK;
import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * Base for layers drawn on a Canvas, kept in step with the editor's world transformation.
 */
public abstract class UILayer extends LayerBase {
    protected Transformation transformation = Transformation.permanent();
    protected Rect stage = new Rect();

    public UILayer(StateHandler stateHandler) {
        super(stateHandler);
        // Every UI layer draws UI, so this flag is always set.
        setWillDrawUi(true);
    }

    @Override
    public void onActivated() {
        super.onActivated();
        // Redraw on activation and deactivation so selection-dependent UI updates right away.
        renderUi();
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();
        renderUi();
    }

    @Override
    public void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);
        // The stage always starts at the origin, so a 1080 by 720 view gives the rect 0, 0, 1080,
        // 720.
        stage.set(0, 0, w, h);
    }

    /**
     * Events from Event Bus
     */

    @OnEvent("EditorShowState.TRANSFORMATION")
    protected void onTransformationUpdated(final EditorShowState editorShowState) {
        // The obtained transformation is copied into the field and then recycled, so it must not
        // be used after recycle().
        Transformation worldTransformation = editorShowState.obtainWorldTransformation();
        transformation.set(worldTransformation);
        worldTransformation.recycle();
        // Only schedules a UI redraw; it does not draw here.
        postInvalidateUi();
    }


    /**
     * As default UI layer stack on the main thread we can use the AppContext
     *
     * @return the global available Resources
     */
    public Resources getResources() {
        return PESDK.getAppResource();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void onMotionEvent(@NonNull TransformedMotionEvent transformedMotionEvent) {
        // No touch handling by default
    }

    @Override
    public abstract void onDrawUI(Canvas canvas);

    /**
     * renderUi() is called by a layer / UI element to indicate that something is changed.
     * By overwriting this function layers may propagate the redraw to the layers they belong to.
     */
    public void renderUi() {
        // Subclasses may override this to send the redraw to the layer that owns them.
        postInvalidateUi();
    }
}
