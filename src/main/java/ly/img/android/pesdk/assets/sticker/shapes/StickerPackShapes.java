/*
 * Builds the shapes sticker category on every call: getStickerCategory wraps the list from
 * getStickerPack with the category's id, name and icon. Neither keeps state, so each call hands
 * out new items.
 */
package ly.img.android.pesdk.assets.sticker.shapes;

import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * The shapes sticker category. Each call builds new items.
 */
public abstract class StickerPackShapes {

    /**
     * The category icon reuses the square sticker's drawable. The stickers come from a new
     * getStickerPack list, so changing one category's list leaves later calls unaffected.
     */
    public static StickerCategoryItem getStickerCategory() {
        return new StickerCategoryItem(
                "imgly_sticker_category_shapes",
                R.string.imgly_sticker_category_name_shapes,
                ImageSource.create(R.drawable.imgly_sticker_shapes_square),
                getStickerPack()
        );
    }

    public static DataSourceIdItemList<ImageStickerItem> getStickerPack() {
        // The list holds a single sticker, whose id matches its drawable's name.
        DataSourceIdItemList<ImageStickerItem> stickers = new DataSourceIdItemList<>();
        stickers.add(new ImageStickerItem("imgly_sticker_shapes_square", R.string.imgly_sticker_name_shapes_square, ImageSource.create(R.drawable.imgly_sticker_shapes_square)));
        return stickers;
    }
}
