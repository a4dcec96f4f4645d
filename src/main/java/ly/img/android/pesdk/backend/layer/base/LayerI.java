package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A layer of the editor's preview, made by its layer settings.
 */
public interface LayerI {

    /**
     * Called when the layer's settings come into the layer list, or the preview attaches.
     *
     * @return true if the layer was not attached before
     */
    boolean onAttached();

    /**
     * Called when the layer's settings leave the layer list, or the list is released.
     */
    void onDetached();

    /**
     * @param width  the stage's width in pixels
     * @param height the stage's height in pixels
     */
    void onSizeChanged(int width, int height);

    /**
     * @param imageRect the image in its own pixels
     */
    void setImageRect(Rect imageRect);

    /** Called when the layer's settings enter edit mode. */
    default void onActivated() {
    }

    /** Called when the layer's settings leave edit mode. */
    default void onDeactivated() {
    }

    /** @return true if a touch can select the layer */
    default boolean isSelectable() {
        // By default a layer cannot be selected by touch; override this together with
        // doRespondOnClick.
        return false;
    }

    /** @return true if the touch hits the layer */
    default boolean doRespondOnClick(@NonNull TransformedMotionEvent event) {
        // By default no touch hits the layer, so a click never picks it.
        return false;
    }

    /** A touch on the preview while the layer is active. */
    default void onMotionEvent(@NonNull TransformedMotionEvent event) {
    }
}
