/*
 * Keeps the crop tool's aspect list and force-crop mode as parcelable settings. The default list
 * starts with a reset item, then free and square crops, then three toggle items that each pair two
 * aspect identifiers. The setAspectList overloads replace the list and return this for chaining.
 * The force-crop mode is parcelled by its enum ordinal, so the order of ForceCrop's constants is
 * part of the Parcel format.
 */
package ly.img.android.pesdk.ui.model.state;

import android.os.Parcel;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.ui.panels.item.CropAspectItem;
import ly.img.android.pesdk.ui.panels.item.CropResetItem;
import ly.img.android.pesdk.ui.panels.item.ToggleAspectItem;
import ly.img.android.pesdk.ui.transform.R;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * Holds the crop aspect configuration: the list of aspect items offered in the crop tool
 * and the mode that decides when the crop tool is forced.
 */
public class UiConfigAspect extends Settings<UiConfigAspect.Event> {

    public static final Creator<UiConfigAspect> CREATOR = new Creator<UiConfigAspect>() {
        @Override
        public UiConfigAspect createFromParcel(Parcel in) {
            return new UiConfigAspect(in);
        }

        @Override
        public UiConfigAspect[] newArray(int size) {
            return new UiConfigAspect[size];
        }
    };

    /**
     * The getter returns this same list object, so callers edit the config's list in place.
     */
    private DataSourceIdItemList<CropAspectItem> aspectList;
    /**
     * Defaults to showing the tool only when the crop does not match, and is never null.
     */
    @NonNull
    private ForceCrop forceCropMode = ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED;


    /**
     * Creates the config with the default aspect list.
     */
    public UiConfigAspect() {
        super(UiConfigAspect.Event.class);
        aspectList = new DataSourceIdItemList<>();
        // The reset item is placed first in the default list.
        aspectList.add(new CropResetItem());
        aspectList.add(new CropAspectItem("imgly_crop_free",
                R.string.pesdk_transform_button_freeCrop,
                ImageSource.create(R.drawable.imgly_icon_custom_crop)));
        aspectList.add(new CropAspectItem("imgly_crop_1_1",
                R.string.pesdk_transform_button_squareCrop));
        // Each toggle item wraps two CropAspectItem instances built from identifiers alone, with
        // no title or icon given.
        aspectList.add(new ToggleAspectItem(
                new CropAspectItem("imgly_crop_16_9"),
                new CropAspectItem("imgly_crop_9_16")));
        aspectList.add(new ToggleAspectItem(
                new CropAspectItem("imgly_crop_4_3"),
                new CropAspectItem("imgly_crop_3_4")));
        aspectList.add(new ToggleAspectItem(
                new CropAspectItem("imgly_crop_3_2"),
                new CropAspectItem("imgly_crop_2_3")));
    }


    @Override
    public boolean hasChanges() {
        // Fixed false whatever the list or mode holds.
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
        dest.writeList(this.aspectList);
        // The mode is stored as its ordinal and read back by indexing values(), so reordering
        // ForceCrop changes the meaning of parcelled data.
        dest.writeInt(this.forceCropMode.ordinal());
    }

    public UiConfigAspect setAspectList(List<CropAspectItem> items) {
        // Replaces the list content and returns this so calls can be chained.
        aspectList.set(items);
        return this;
    }

    public UiConfigAspect setAspectList(CropAspectItem... items) {
        aspectList.set(Arrays.asList(items));
        return this;
    }

    /**
     * Clears the list, then appends each given list in order; e.g. lists of 2 and 3 items yield 5
     * items.
     */
    public UiConfigAspect setAspectList(List<CropAspectItem>... items) {
        aspectList.clear();
        for (List<CropAspectItem> item : items) {
            aspectList.addAll(item);
        }
        return this;
    }

    protected UiConfigAspect(Parcel in) {
        super(in);
        this.aspectList = DataSourceIdItemList.createTypedDataSourceIdItemList(in, CropAspectItem.class.getClassLoader());
        int tmpForceCropMode = in.readInt();
        // An ordinal outside the range of ForceCrop.values() throws
        // ArrayIndexOutOfBoundsException.
        this.forceCropMode = ForceCrop.values()[tmpForceCropMode];
    }

    public DataSourceIdItemList<CropAspectItem> getAspectList() {
        return aspectList;
    }

    @NonNull
    public ForceCrop getForceCropMode() {
        return forceCropMode;
    }

    public void setForceCropMode(@NonNull ForceCrop forceCropMode) {
        this.forceCropMode = forceCropMode;
    }

    @StateEvents
    enum Event {
        CONFIG_DIRTY
    }

    /**
     * Constants are parcelled by ordinal, so their order must stay fixed.
     */
    public enum ForceCrop {
        SHOW_TOOL_NEVER,
        SHOW_TOOL_WHEN_CROP_UNMATCHED,
        SHOW_TOOL_ALWAYS
    }
}
