package ly.img.android.pesdk.assets.overlay.basic;

import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.ui.panels.item.OverlayItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * The basic overlay pack: the overlay items offered when the configuration names none. Each call
 * builds new items.
 */
public abstract class OverlayPackBasic {

    public static DataSourceIdItemList<OverlayItem> getOverlayPack() {
        DataSourceIdItemList<OverlayItem> overlays = new DataSourceIdItemList<>();
        // The none item comes first and uses OverlayAsset.NONE_BACKDROP_ID instead of a pack id.
        // Its image is the option icon, not an overlay.
        overlays.add(new OverlayItem(OverlayAsset.NONE_BACKDROP_ID, R.string.imgly_overlay_name_none, ImageSource.create(R.drawable.imgly_icon_option_overlay_none)));
        overlays.add(new OverlayItem("imgly_overlay_basic", R.string.imgly_overlay_name_basic, ImageSource.create(R.drawable.imgly_overlay_basic)));
        return overlays;
    }
}
