/*
 * Holds the adjustment tool's configuration: a list of AdjustOption entries and a list of quick
 * option items. The constructor fills both with defaults in a fixed order, and the setters replace
 * that content. getAdjustOption finds an entry by its numeric id. Both lists are parcelled in a
 * fixed order that the Parcel constructor mirrors. hasChanges and hasNonDefaults always return
 * false, so this config reports no edits whatever its lists hold.
 */
package ly.img.android.pesdk.ui.model.state;

import android.os.Parcel;

import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.panels.item.AdjustOption;
import ly.img.android.pesdk.ui.panels.item.HistoryOption;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem;
import ly.img.android.pesdk.utils.DataSourceArrayList;

public class UiConfigAdjustment extends Settings<UiConfigAdjustment.Event> {

    public static final Creator<UiConfigAdjustment> CREATOR = new Creator<UiConfigAdjustment>() {
        @Override
        public UiConfigAdjustment createFromParcel(Parcel in) {
            return new UiConfigAdjustment(in);
        }

        @Override
        public UiConfigAdjustment[] newArray(int size) {
            return new UiConfigAdjustment[size];
        }
    };

    /**
     * Adjustment entries in their list order; the getter returns this same object, so changes made
     * through it change the config.
     */
    private DataSourceArrayList<AdjustOption> optionList;
    /**
     * Quick items in their list order; the getter returns the same object as well.
     */
    private DataSourceArrayList<OptionItem> quickOptionList;

    @SuppressWarnings("unchecked")
    public UiConfigAdjustment() {
        super(UiConfigAdjustment.Event.class);

        optionList = new DataSourceArrayList<>();
        // Each entry pairs a numeric id, a label string and an icon; the id is what
        // getAdjustOption matches, e.g. getAdjustOption(14) returns this first entry.
        optionList.add(new AdjustOption(
                14,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_reset,
                ImageSource.create(R.drawable.imgly_icon_reset)));
        optionList.add(new AdjustOption(
                7,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_brightnessTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_brightness)));
        optionList.add(new AdjustOption(
                5,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_contrastTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_contrast)));
        optionList.add(new AdjustOption(
                6,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_saturationTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_saturation)));
        optionList.add(new AdjustOption(
                4,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_clarityTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_clarity)));
        optionList.add(new AdjustOption(
                11,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_shadowTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_shadow)));
        optionList.add(new AdjustOption(
                9,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_highlightTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_highlight)));
        optionList.add(new AdjustOption(
                10,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_exposureTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_exposure)));
        optionList.add(new AdjustOption(
                3,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_gammaTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_gamma)));
        optionList.add(new AdjustOption(
                12,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_blacksTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_blacks)));
        optionList.add(new AdjustOption(
                13,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_whitesTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_whites)));
        optionList.add(new AdjustOption(
                8,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_temperatureTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_tempature)));
        optionList.add(new AdjustOption(
                15,
                ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_button_sharpnessTool,
                ImageSource.create(ly.img.android.pesdk.ui.adjustment.R.drawable.imgly_icon_option_sharpness)));

        quickOptionList = new DataSourceArrayList<>();
        // The default quick list holds three items: a SpaceFillItem, then HistoryOption entries
        // with ids 0 and 1 using the undo and redo icons.
        quickOptionList.add(new SpaceFillItem(1));
        quickOptionList.add(new HistoryOption(
                0,
                R.drawable.imgly_icon_undo,
                false));
        quickOptionList.add(new HistoryOption(
                1,
                R.drawable.imgly_icon_redo,
                false));
    }

    /**
     * Linear scan in list order: with duplicate ids the first match wins, and an id that is not
     * present yields null.
     */
    public AdjustOption getAdjustOption(int id) {
        for (AdjustOption opt : optionList) {
            if (opt.getId() == id) {
                return opt;
            }
        }
        return null;
    }

    @Override
    public boolean hasChanges() {
        // Fixed false whatever the lists contain.
        return false;
    }

    @Override
    public boolean hasNonDefaults() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // optionList is written before quickOptionList; the Parcel constructor must read them in
        // this order.
        dest.writeList(this.optionList);
        dest.writeList(this.quickOptionList);
    }

    public void setOptionList(AdjustOption... items) {
        // The varargs array is wrapped by Arrays.asList and handed to set, which replaces the list
        // content.
        optionList.set(Arrays.asList(items));
    }

    public void setOptionList(List<AdjustOption> items) {
        optionList.set(items);
    }

    public void setQuickOptionList(OptionItem... items) {
        // The same replacement as setOptionList, applied to the quick list.
        quickOptionList.set(Arrays.asList(items));
    }

    public void setQuickOptionList(List<OptionItem> items) {
        quickOptionList.set(items);
    }

    protected UiConfigAdjustment(Parcel in) {
        super(in);
        // Reads in write order, each list with the class loader of its element type.
        this.optionList = DataSourceArrayList.createTypedDataSourceArrayList(in, AdjustOption.class.getClassLoader());
        this.quickOptionList = DataSourceArrayList.createTypedDataSourceArrayList(in, OptionItem.class.getClassLoader());
    }

    public DataSourceArrayList<AdjustOption> getOptionList() {
        return optionList;
    }

    public DataSourceArrayList<OptionItem> getQuickOptionList() {
        return quickOptionList;
    }

    /**
     * CONFIG_DIRTY is the only event this settings class declares.
     */
    @StateEvents
    enum Event {
        CONFIG_DIRTY
    }
}
