package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Rect;

/**
 * A layer of the editor's preview, made by its layer settings.
 */
public interface LayerI {

    /**
     * Called when the layer's settings come into the layer list.
     */
    void onAttached();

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
     * @param imageRect where the image is shown on the stage
     */
    void setImageRect(Rect imageRect);
}
