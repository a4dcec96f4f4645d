package ly.img.android.pesdk.ui.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * The UI configuration for the Filter Tool.
 * Set the {@link DataSourceIdItemList} of {@link AbstractIdItem}s to be displayed.
 */
public class UiConfigFilter extends Settings<UiConfigFilter.Event> {
    public static final Parcelable.Creator<UiConfigFilter> CREATOR = new Parcelable.Creator<UiConfigFilter>() {
        @Override
        public UiConfigFilter createFromParcel(Parcel in) {
            return new UiConfigFilter(in);
        }

        @Override
        public UiConfigFilter[] newArray(int size) {
            return new UiConfigFilter[size];
        }
    };
    private DataSourceIdItemList<AbstractIdItem> filterList = new DataSourceIdItemList<>();

    /**
     * Fields must be read in the same order writeToParcel writes them: the superclass state first,
     * then the filter list.
     */
    protected UiConfigFilter(Parcel in) {
        super(in);
        // This replaces the empty list from the field initializer with the list read from the
        // parcel.
        filterList = DataSourceIdItemList
                .createTypedDataSourceIdItemList(in,
                        AbstractIdItem.class.getClassLoader()
                );
    }

    /**
     * A new instance starts with an empty filter list. Nothing is shown until a setter or the
     * returned list fills it.
     */
    public UiConfigFilter() {
        super(Event.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * get the {@link DataSourceIdItemList} which represent the filter list in the UI.
     *
     * @return the {@link DataSourceIdItemList} of {@link AbstractIdItem}s to manipulate
     */
    public DataSourceIdItemList<AbstractIdItem> getFilterList() {
        // Returns the live list rather than a copy, so changes made through it act directly on
        // this configuration.
        return filterList;
    }

    /**
     * @see UiConfigFilter#setFilterList(AbstractIdItem[])
     */
    public void setFilterList(List<AbstractIdItem> idItemList) {
        this.filterList.set(idItemList);
    }

    /**
     * Set the filters to be displayed.
     *
     * @param idItemList all filter which should be used in the UI
     */
    public void setFilterList(AbstractIdItem... idItemList) {
        // Replaces the whole list with the given items in argument order. Calling it with no
        // arguments leaves the list empty.
        this.filterList.set(Arrays.asList(idItemList));
    }

    /**
     * Merges filters lists to be added in the UI.
     *
     * @param listOfIdItemList all filter which should be used in the UI
     */
    public void setFilterList(List<AbstractIdItem>... listOfIdItemList) {
        // Clearing first makes this a replacement, not an append. The given lists are then joined
        // in argument order, and duplicates are kept.
        this.filterList.clear();
        for (List<AbstractIdItem> aListOfIdItemList : listOfIdItemList) {
            this.filterList.addAll(aListOfIdItemList);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order here must match the read order in the Parcel constructor.
        dest.writeList(this.filterList);
    }

    @Override
    public boolean hasNonDefaults() {
        // Always reports no non-default values and no changes, whatever the filter list holds.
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
