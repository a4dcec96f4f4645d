/*
 * Keeps the sticker tool's UI state between uses: the index of the last selected sticker category,
 * starting at 0, and the sticker asset chosen for metadata. Changing the category dispatches
 * SELECTED_CATEGORY_CHANGED so listeners can react.
 */
package ly.img.android.pesdk.ui.model.state;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

/**
 * The UI state of the StickerTool.
 * The last used sticker category and the metadata of the selected ImageStickerAsset
 */
public class UiStateSticker extends ImglyState {
    private int selectedCategory = 0;
    private ImageStickerAsset selectedMetadataImageStickerAsset;

    public void setSelectedCategory(int selectedCategory) {
        this.selectedCategory = selectedCategory;
        dispatchEvent(Event.SELECTED_CATEGORY_CHANGED);
    }

    public int getSelectedCategory() {
        return selectedCategory;
    }

    public ImageStickerAsset getSelectedMetadataImageStickerAsset() {
        return selectedMetadataImageStickerAsset;
    }

    /**
     * Stores the asset without dispatching any event, unlike setSelectedCategory. The field stays
     * null until this is first called.
     */
    public void setSelectedMetadataImageStickerAsset(ImageStickerAsset selectedMetadataImageStickerAsset) {
        this.selectedMetadataImageStickerAsset = selectedMetadataImageStickerAsset;
    }

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "UiStateSticker.";
        public static final String SELECTED_CATEGORY_CHANGED = CLASS + "SELECTED_CATEGORY_CHANGED";
    }
}
