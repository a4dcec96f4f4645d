/*
 * Builds the animated sticker category: getStickerCategory wraps the list from getStickerPack with
 * a category id, a name string resource and a preview image. Each call to either method creates
 * new objects, and no state is kept between calls.
 */
package ly.img.android.pesdk.assets.sticker.animated;

import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * Declared abstract so it cannot be instantiated, and every member is static.
 */
public abstract class StickerPackAnimated {

    /**
     * The preview reuses the rainbow drawable, which is also the ninth item in the pack. Because
     * getStickerPack is called here, each category gets its own newly built list.
     */
    public static StickerCategoryItem getStickerCategory() {
        return new StickerCategoryItem(
                "imgly_sticker_category_animated",
                R.string.imgly_sticker_category_name_animated,
                ImageSource.create(R.drawable.imgly_sticker_animated_rainbow),
                getStickerPack()
        );
    }

    /**
     * Builds twelve items in the order of the add calls. Each item pairs a string id, a name
     * string resource and a drawable that share the same base name, so adding a sticker means
     * adding all three resources under that name.
     */
    public static DataSourceIdItemList<ImageStickerItem> getStickerPack() {
        DataSourceIdItemList<ImageStickerItem> stickers = new DataSourceIdItemList<>();
        stickers.add(new ImageStickerItem("imgly_sticker_animated_camera", R.string.imgly_sticker_name_animated_camera, ImageSource.create(R.drawable.imgly_sticker_animated_camera)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_clouds", R.string.imgly_sticker_name_animated_clouds, ImageSource.create(R.drawable.imgly_sticker_animated_clouds)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_coffee", R.string.imgly_sticker_name_animated_coffee, ImageSource.create(R.drawable.imgly_sticker_animated_coffee)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_fire", R.string.imgly_sticker_name_animated_fire, ImageSource.create(R.drawable.imgly_sticker_animated_fire)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_flower", R.string.imgly_sticker_name_animated_flower, ImageSource.create(R.drawable.imgly_sticker_animated_flower)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_gift", R.string.imgly_sticker_name_animated_gift, ImageSource.create(R.drawable.imgly_sticker_animated_gift)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_heart", R.string.imgly_sticker_name_animated_heart, ImageSource.create(R.drawable.imgly_sticker_animated_heart)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_movie_clap", R.string.imgly_sticker_name_animated_movie_clap, ImageSource.create(R.drawable.imgly_sticker_animated_movie_clap)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_rainbow", R.string.imgly_sticker_name_animated_rainbow, ImageSource.create(R.drawable.imgly_sticker_animated_rainbow)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_stars", R.string.imgly_sticker_name_animated_stars, ImageSource.create(R.drawable.imgly_sticker_animated_stars)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_sun", R.string.imgly_sticker_name_animated_sun, ImageSource.create(R.drawable.imgly_sticker_animated_sun)));
        stickers.add(new ImageStickerItem("imgly_sticker_animated_thumbs_up", R.string.imgly_sticker_name_animated_thumbs_up, ImageSource.create(R.drawable.imgly_sticker_animated_thumbs_up)));

        // A new list is built on every call, so a caller that edits the result does not affect
        // later calls.
        return stickers;
    }
}
