package ly.img.android.pesdk.ui.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.ui.overlay.R;
import ly.img.android.pesdk.ui.panels.item.BlendModeItem;
import ly.img.android.pesdk.ui.panels.item.OverlayItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * The UI configuration for the Overlay Tool.
 * Set the {@link DataSourceIdItemList} of {@link OverlayItem}s and {@link BlendModeItem}s
 * to be displayed.
 */
public class UiConfigOverlay extends Settings<UiConfigOverlay.Event> {
    public static final Parcelable.Creator<UiConfigOverlay> CREATOR = new Parcelable.Creator<UiConfigOverlay>() {
        @Override
        public UiConfigOverlay createFromParcel(Parcel in) {
            return new UiConfigOverlay(in);
        }

        @Override
        public UiConfigOverlay[] newArray(int size) {
            return new UiConfigOverlay[size];
        }
    };
    private DataSourceIdItemList<OverlayItem> overlayList = new DataSourceIdItemList<>();
    private DataSourceIdItemList<BlendModeItem> blendModeList = new DataSourceIdItemList<>();

    /**
     * Reads the superclass state, then the overlay list, then the blend mode list, matching the
     * order in writeToParcel. Changing one order without the other would read the lists wrongly.
     */
    protected UiConfigOverlay(Parcel in) {
        super(in);
        // The lists from the parcel replace the field defaults. The default blend modes are only
        // added by the no-argument constructor, so a restored instance keeps exactly what was
        // written.
        overlayList = DataSourceIdItemList
                .createTypedDataSourceIdItemList(in,
                        OverlayItem.class.getClassLoader()
                );
        blendModeList = DataSourceIdItemList
                .createTypedDataSourceIdItemList(in,
                        BlendModeItem.class.getClassLoader()
                );
    }

    /**
     * Starts with an empty overlay list and nine blend modes. The order of the add calls below is
     * the order the blend modes are listed.
     */
    public UiConfigOverlay() {
        super(Event.class);

        // Each item pairs a string resource label with the BlendMode it applies.
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeNormal, BlendMode.NORMAL)
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeMultiply,
                        BlendMode.MULTIPLY
                )
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeOverlay,
                        BlendMode.OVERLAY
                )
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeScreen, BlendMode.SCREEN)
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeLighten,
                        BlendMode.LIGHTEN
                )
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeSoftLight,
                        BlendMode.SOFT_LIGHT
                )
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeHardLight,
                        BlendMode.HARD_LIGHT
                )
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeDarken, BlendMode.DARKEN)
        );
        blendModeList.add(
                new BlendModeItem(R.string.pesdk_overlay_button_blendModeColorBurn,
                        BlendMode.COLOR_BURN
                )
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * get the {@link DataSourceIdItemList} which represent the overlay list in the UI.
     *
     * @return the {@link DataSourceIdItemList} of {@link OverlayItem}s to manipulate
     */
    public DataSourceIdItemList<OverlayItem> getOverlayList() {
        // Returns the live list, so edits made through it change this configuration directly.
        return overlayList;
    }

    /**
     * @see UiConfigOverlay#setOverlayList(OverlayItem[])
     */
    public void setOverlayList(List<OverlayItem> idItemList) {
        this.overlayList.set(idItemList);
    }

    /**
     * Set the overlays to be displayed.
     *
     * @param idItemList all overlays which should be used in the UI
     */
    public void setOverlayList(OverlayItem... idItemList) {
        // Replaces all overlays with the arguments in order. An empty call leaves no overlays.
        this.overlayList.set(Arrays.asList(idItemList));
    }

    /**
     * Merges overlay lists to be added in the UI.
     *
     * @param listOfIdItemList all overlays which should be used in the UI
     */
    public void setOverlayList(List<OverlayItem>... listOfIdItemList) {
        // Clears first, so earlier overlays are dropped. The given lists are then concatenated in
        // order, and duplicates are kept.
        this.overlayList.clear();
        for (List<OverlayItem> anOverlayItemList : listOfIdItemList) {
            this.overlayList.addAll(anOverlayItemList);
        }
    }

    /**
     * get the {@link DataSourceIdItemList} which represent the blendMode list in the UI.
     *
     * @return the {@link DataSourceIdItemList} of {@link BlendModeItem}s to manipulate
     */
    public DataSourceIdItemList<BlendModeItem> getBlendModeList() {
        // Returns the live list, which holds the nine default blend modes unless it has been
        // replaced.
        return blendModeList;
    }

    /**
     * @see UiConfigOverlay#setBlendModeList(BlendModeItem[])
     */
    public void setBlendModeList(List<BlendModeItem> idItemList) {
        this.blendModeList.set(idItemList);
    }

    /**
     * Set the blendModes to be displayed.
     *
     * @param idItemList all blendModes which should be used in the UI
     */
    public void setBlendModeList(BlendModeItem... idItemList) {
        // Replaces the defaults entirely. Any default blend mode left out of the arguments is no
        // longer listed.
        this.blendModeList.set(Arrays.asList(idItemList));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Overlays are written before blend modes. The Parcel constructor reads them in this same
        // order.
        dest.writeList(this.overlayList);
        dest.writeList(this.blendModeList);
    }

    @Override
    public boolean hasNonDefaults() {
        // Always false, even when the lists differ from the constructor defaults.
        return false;
    }

    @Override
    public boolean hasChanges() {
        return false;
    }

    @StateEvents
    enum Event {
        CONFIG_DIRTY
    }
}
