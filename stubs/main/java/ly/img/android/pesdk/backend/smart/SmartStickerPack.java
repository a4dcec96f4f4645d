/*
 * Stand-in: the smart stickers (date, time and weather drawn live into a sticker) are not rebuilt.
 * This pack offers none, so the sticker packs list only their fixed stickers.
 */
package ly.img.android.pesdk.backend.smart;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;

public final class SmartStickerPack {

    private SmartStickerPack() {
    }

    public static List<ImageStickerItem> getStickers() {
        return Collections.emptyList();
    }

    public static List<ImageStickerItem> getStickersWithWeather(@NonNull SettingsHolderInterface settings, Class<? extends WeatherProvider> weatherProvider) {
        return Collections.emptyList();
    }
}
