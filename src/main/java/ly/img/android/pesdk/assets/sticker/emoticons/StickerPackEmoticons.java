/*
 * Builds the emoticons sticker category and the list behind it. The four getStickerCategory
 * overloads reduce to two, and each of those wraps the result of the matching getStickerPack
 * overload with the same id, name resource and grin preview. The plain path puts
 * SmartStickerPack.getStickers first; the settings path also adds
 * SmartStickerPack.getStickersWithWeather, built from the given settings and WeatherProvider
 * class. Both paths then append the fixed list from the private getStickers, where
 * removeSmokingAndBeer drops two items. If the smart sticker calls fail, the list falls back to
 * the fixed stickers alone.
 */
package ly.img.android.pesdk.assets.sticker.emoticons;

import androidx.annotation.NonNull;

import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.smart.SmartStickerPack;
import ly.img.android.pesdk.backend.smart.WeatherProvider;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * Provides the sticker category and items of all default emoticons.
 */
public abstract class StickerPackEmoticons {

    /**
     * Passes false, so the smoking and beer stickers are kept. No weather stickers are added
     * because no settings are given.
     */
    public static StickerCategoryItem getStickerCategory() {
        return getStickerCategory(false);
    }

    /**
     * Gives the same id, name and preview as the settings overload; the two differ only in how the
     * sticker list is built.
     */
    public static StickerCategoryItem getStickerCategory(boolean removeSmokingAndBeer) {
        return new StickerCategoryItem(
                "imgly_sticker_category_emoticons",
                R.string.imgly_sticker_category_name_emoticons,
                ImageSource.create(R.drawable.imgly_sticker_emoticons_grin),
                getStickerPack(removeSmokingAndBeer)
        );
    }

    /**
     * Delegates with removeSmokingAndBeer set to false, so this gives the full fixed list plus the
     * weather-aware smart stickers.
     */
    public static StickerCategoryItem getStickerCategory(
            @NonNull SettingsHolderInterface settings,
            Class<? extends WeatherProvider> weatherProvider
    ) {
        return getStickerCategory(false, settings, weatherProvider);
    }

    /**
     * Settings must not be null. Settings and weatherProvider are not read here and go unchanged
     * to getStickerPack, which hands them to SmartStickerPack.getStickersWithWeather.
     */
    public static StickerCategoryItem getStickerCategory(
            boolean removeSmokingAndBeer,
            @NonNull SettingsHolderInterface settings,
            Class<? extends WeatherProvider> weatherProvider
    ) {
        return new StickerCategoryItem(
                "imgly_sticker_category_emoticons",
                R.string.imgly_sticker_category_name_emoticons,
                ImageSource.create(R.drawable.imgly_sticker_emoticons_grin),
                getStickerPack(removeSmokingAndBeer, settings, weatherProvider)
        );
    }

    /**
     * Same as getStickerPack(false): smart stickers, if they load, followed by all 58 fixed
     * stickers.
     */
    public static DataSourceIdItemList<ImageStickerItem> getStickerPack() {
        return getStickerPack(false);
    }

    /**
     * The result holds smart stickers first and the fixed emoticons after them. With
     * removeSmokingAndBeer true, the fixed part shrinks from 58 to 56 items.
     */
    public static DataSourceIdItemList<ImageStickerItem> getStickerPack(boolean removeSmokingAndBeer) {
        DataSourceIdItemList<ImageStickerItem> stickers = new DataSourceIdItemList<>();
        // Smart stickers are optional; skip them when they are not available.
        try {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own clause.
            // Without it, a missing class behind SmartStickerPack would escape and abort the whole
            // pack. Any other Error still propagates. If the call throws, nothing has been added
            // yet, so the list is still empty here.
            stickers.addAll(SmartStickerPack.getStickers());
        } catch (NoClassDefFoundError | Exception ignore) {
        }
        // Runs whether or not the try block succeeded, so the fixed stickers are always present
        // and always come after any smart ones.
        stickers.addAll(getStickers(removeSmokingAndBeer));

        return stickers;
    }

    /**
     * Order of the result: plain smart stickers, then weather stickers, then the fixed emoticons.
     */
    public static DataSourceIdItemList<ImageStickerItem> getStickerPack(
            boolean removeSmokingAndBeer,
            @NonNull SettingsHolderInterface settings,
            Class<? extends WeatherProvider> weatherProvider
    ) {
        DataSourceIdItemList<ImageStickerItem> stickers = new DataSourceIdItemList<>();
        // Smart stickers are optional; skip them when they are not available.
        try {
            // If this call throws, the weather call below is skipped and the list falls back to
            // the fixed stickers alone.
            stickers.addAll(SmartStickerPack.getStickers());
            // If only this call throws, the smart stickers added on the line above stay in the
            // list and just the weather stickers are missing. A failure here therefore leaves a
            // partly filled smart section rather than an empty one.
            stickers.addAll(SmartStickerPack.getStickersWithWeather(settings, weatherProvider));
        } catch (NoClassDefFoundError | Exception ignore) {
        }
        // Appended after the try block, so a failure in either smart sticker call never removes
        // the fixed emoticons.
        stickers.addAll(getStickers(removeSmokingAndBeer));

        return stickers;
    }

    /**
     * Builds 35 stickers, then the two optional ones, then 21 more, all in the order of the add
     * calls. With false the list has 58 items; with true it has 56, and skateboard follows idea
     * directly.
     */
    private static DataSourceIdItemList<ImageStickerItem> getStickers(boolean removeSmokingAndBeer) {
        DataSourceIdItemList<ImageStickerItem> stickers = new DataSourceIdItemList<>();
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_grin", R.string.imgly_sticker_name_emoticons_grin, ImageSource.create(R.drawable.imgly_sticker_emoticons_grin)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_laugh", R.string.imgly_sticker_name_emoticons_laugh, ImageSource.create(R.drawable.imgly_sticker_emoticons_laugh)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_smile", R.string.imgly_sticker_name_emoticons_smile, ImageSource.create(R.drawable.imgly_sticker_emoticons_smile)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_wink", R.string.imgly_sticker_name_emoticons_wink, ImageSource.create(R.drawable.imgly_sticker_emoticons_wink)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_tongue_out_wink", R.string.imgly_sticker_name_emoticons_tongue_out_wink, ImageSource.create(R.drawable.imgly_sticker_emoticons_tongue_out_wink)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_angel", R.string.imgly_sticker_name_emoticons_angel, ImageSource.create(R.drawable.imgly_sticker_emoticons_angel)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_kisses", R.string.imgly_sticker_name_emoticons_kisses, ImageSource.create(R.drawable.imgly_sticker_emoticons_kisses)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_loving", R.string.imgly_sticker_name_emoticons_loving, ImageSource.create(R.drawable.imgly_sticker_emoticons_loving)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_kiss", R.string.imgly_sticker_name_emoticons_kiss, ImageSource.create(R.drawable.imgly_sticker_emoticons_kiss)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_wave", R.string.imgly_sticker_name_emoticons_wave, ImageSource.create(R.drawable.imgly_sticker_emoticons_wave)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_nerd", R.string.imgly_sticker_name_emoticons_nerd, ImageSource.create(R.drawable.imgly_sticker_emoticons_nerd)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_cool", R.string.imgly_sticker_name_emoticons_cool, ImageSource.create(R.drawable.imgly_sticker_emoticons_cool)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_blush", R.string.imgly_sticker_name_emoticons_blush, ImageSource.create(R.drawable.imgly_sticker_emoticons_blush)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_duckface", R.string.imgly_sticker_name_emoticons_duckface, ImageSource.create(R.drawable.imgly_sticker_emoticons_duckface)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_furious", R.string.imgly_sticker_name_emoticons_furious, ImageSource.create(R.drawable.imgly_sticker_emoticons_furious)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_angry", R.string.imgly_sticker_name_emoticons_angry, ImageSource.create(R.drawable.imgly_sticker_emoticons_angry)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_steaming_furious", R.string.imgly_sticker_name_emoticons_steaming_furious, ImageSource.create(R.drawable.imgly_sticker_emoticons_steaming_furious)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_sad", R.string.imgly_sticker_name_emoticons_sad, ImageSource.create(R.drawable.imgly_sticker_emoticons_sad)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_anxious", R.string.imgly_sticker_name_emoticons_anxious, ImageSource.create(R.drawable.imgly_sticker_emoticons_anxious)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_cry", R.string.imgly_sticker_name_emoticons_cry, ImageSource.create(R.drawable.imgly_sticker_emoticons_cry)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_sobbing", R.string.imgly_sticker_name_emoticons_sobbing, ImageSource.create(R.drawable.imgly_sticker_emoticons_sobbing)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_loud_cry", R.string.imgly_sticker_name_emoticons_loud_cry, ImageSource.create(R.drawable.imgly_sticker_emoticons_loud_cry)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_wide_grin", R.string.imgly_sticker_name_emoticons_wide_grin, ImageSource.create(R.drawable.imgly_sticker_emoticons_wide_grin)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_impatient", R.string.imgly_sticker_name_emoticons_impatient, ImageSource.create(R.drawable.imgly_sticker_emoticons_impatient)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_tired", R.string.imgly_sticker_name_emoticons_tired, ImageSource.create(R.drawable.imgly_sticker_emoticons_tired)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_asleep", R.string.imgly_sticker_name_emoticons_asleep, ImageSource.create(R.drawable.imgly_sticker_emoticons_asleep)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_sleepy", R.string.imgly_sticker_name_emoticons_sleepy, ImageSource.create(R.drawable.imgly_sticker_emoticons_sleepy)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_deceased", R.string.imgly_sticker_name_emoticons_deceased, ImageSource.create(R.drawable.imgly_sticker_emoticons_deceased)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_attention", R.string.imgly_sticker_name_emoticons_attention, ImageSource.create(R.drawable.imgly_sticker_emoticons_attention)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_question", R.string.imgly_sticker_name_emoticons_question, ImageSource.create(R.drawable.imgly_sticker_emoticons_question)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_not_speaking_to_you", R.string.imgly_sticker_name_emoticons_not_speaking_to_you, ImageSource.create(R.drawable.imgly_sticker_emoticons_not_speaking_to_you)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_sick", R.string.imgly_sticker_name_emoticons_sick, ImageSource.create(R.drawable.imgly_sticker_emoticons_sick)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_pumpkin", R.string.imgly_sticker_name_emoticons_pumpkin, ImageSource.create(R.drawable.imgly_sticker_emoticons_pumpkin)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_boxer", R.string.imgly_sticker_name_emoticons_boxer, ImageSource.create(R.drawable.imgly_sticker_emoticons_boxer)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_idea", R.string.imgly_sticker_name_emoticons_idea, ImageSource.create(R.drawable.imgly_sticker_emoticons_idea)));

        // Smoking and beer are guarded by separate checks on the same flag, so they are always
        // kept or dropped together. When both are kept, beer comes right after smoking.
        if(!removeSmokingAndBeer) {
            stickers.add(new ImageStickerItem("imgly_sticker_emoticons_smoking", R.string.imgly_sticker_name_emoticons_smoking, ImageSource.create(R.drawable.imgly_sticker_emoticons_smoking)));
        }

        if(!removeSmokingAndBeer) {
            stickers.add(new ImageStickerItem("imgly_sticker_emoticons_beer", R.string.imgly_sticker_name_emoticons_beer, ImageSource.create(R.drawable.imgly_sticker_emoticons_beer)));
        }

        // The stickers from here on are added whatever the flag, so their positions shift back by
        // two when smoking and beer are removed.
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_skateboard", R.string.imgly_sticker_name_emoticons_skateboard, ImageSource.create(R.drawable.imgly_sticker_emoticons_skateboard)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_guitar", R.string.imgly_sticker_name_emoticons_guitar, ImageSource.create(R.drawable.imgly_sticker_emoticons_guitar)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_music", R.string.imgly_sticker_name_emoticons_music, ImageSource.create(R.drawable.imgly_sticker_emoticons_music)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_sunbathing", R.string.imgly_sticker_name_emoticons_sunbathing, ImageSource.create(R.drawable.imgly_sticker_emoticons_sunbathing)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_hippie", R.string.imgly_sticker_name_emoticons_hippie, ImageSource.create(R.drawable.imgly_sticker_emoticons_hippie)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_humourous", R.string.imgly_sticker_name_emoticons_humourous, ImageSource.create(R.drawable.imgly_sticker_emoticons_humourous)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_hitman", R.string.imgly_sticker_name_emoticons_hitman, ImageSource.create(R.drawable.imgly_sticker_emoticons_hitman)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_harry_potter", R.string.imgly_sticker_name_emoticons_harry_potter, ImageSource.create(R.drawable.imgly_sticker_emoticons_harry_potter)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_business", R.string.imgly_sticker_name_emoticons_business, ImageSource.create(R.drawable.imgly_sticker_emoticons_business)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_batman", R.string.imgly_sticker_name_emoticons_batman, ImageSource.create(R.drawable.imgly_sticker_emoticons_batman)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_skull", R.string.imgly_sticker_name_emoticons_skull, ImageSource.create(R.drawable.imgly_sticker_emoticons_skull)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_ninja", R.string.imgly_sticker_name_emoticons_ninja, ImageSource.create(R.drawable.imgly_sticker_emoticons_ninja)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_masked", R.string.imgly_sticker_name_emoticons_masked, ImageSource.create(R.drawable.imgly_sticker_emoticons_masked)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_alien", R.string.imgly_sticker_name_emoticons_alien, ImageSource.create(R.drawable.imgly_sticker_emoticons_alien)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_wrestler", R.string.imgly_sticker_name_emoticons_wrestler, ImageSource.create(R.drawable.imgly_sticker_emoticons_wrestler)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_devil", R.string.imgly_sticker_name_emoticons_devil, ImageSource.create(R.drawable.imgly_sticker_emoticons_devil)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_star", R.string.imgly_sticker_name_emoticons_star, ImageSource.create(R.drawable.imgly_sticker_emoticons_star)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_baby_chicken", R.string.imgly_sticker_name_emoticons_baby_chicken, ImageSource.create(R.drawable.imgly_sticker_emoticons_baby_chicken)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_rabbit", R.string.imgly_sticker_name_emoticons_rabbit, ImageSource.create(R.drawable.imgly_sticker_emoticons_rabbit)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_pig", R.string.imgly_sticker_name_emoticons_pig, ImageSource.create(R.drawable.imgly_sticker_emoticons_pig)));
        stickers.add(new ImageStickerItem("imgly_sticker_emoticons_chicken", R.string.imgly_sticker_name_emoticons_chicken, ImageSource.create(R.drawable.imgly_sticker_emoticons_chicken)));

        // Returns a new list on every call; the public overloads copy its items into their own
        // list through addAll.
        return stickers;
    }
}
