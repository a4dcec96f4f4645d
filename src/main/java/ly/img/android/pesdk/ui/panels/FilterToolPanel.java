/*
 * Applies a filter chosen from a list to FilterSettings and lets a slider set its intensity. The
 * adapter shows shownList, a flat list that starts as the configured filter list. Clicking a
 * folder inserts its items right after it or removes them again, and clicking a filter sets it and
 * saves a local history step. Slider moves write the intensity live, and releasing the thumb saves
 * one step.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigFilter;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.FolderItem;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;
import ly.img.android.pesdk.utils.DataSourceArrayList;

/**
 * The filter tool: the filters of {@link UiConfigFilter}; a folder opens, showing its filters after
 * it, and closes again. The slider sets the intensity of a filter that has one.
 */
public class FilterToolPanel extends AbstractToolPanel implements SeekSlider.OnSeekBarChangeListener {
    public static final String TOOL_ID = "imgly_tool_filter";

    private final FilterSettings filterSettings;
    private final UiConfigFilter filterConfig;
    private final AssetConfig assetConfig;
    /**
     * The adapter's data; onItemClick edits it to open and close folders.
     */
    private final DataSourceArrayList<AbstractIdItem> shownList = new DataSourceArrayList<>();
    private DataSourceListAdapter listAdapter;
    private SeekSlider seekSlider;

    @Keep
    public FilterToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        filterSettings = stateHandler.getSettingsModel(FilterSettings.class);
        filterConfig = stateHandler.getStateModel(UiConfigFilter.class);
        assetConfig = stateHandler.getStateModel(AssetConfig.class);
    }

    @Override
    public Feature feature() {
        return Feature.FILTER;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_filter;
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[]{FilterSettings.class};
    }

    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        seekSlider = view.findViewById(R.id.seekBar);
        seekSlider.setAbsoluteMinMaxValue(0f, 1f);
        seekSlider.setOnSeekBarChangeListener(this);
        // Reloaded from the config on each attach.
        shownList.set(filterConfig.getFilterList());
        listAdapter = new DataSourceListAdapter();
        listAdapter.setData(shownList);
        listAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<AbstractIdItem>) this::onItemClick);
        HorizontalListView listView = view.findViewById(R.id.optionList);
        listView.setAdapter(listAdapter);
        // Selects the item whose id equals the current filter's id. The loop does not stop at a
        // match, so with duplicate ids the last one wins, and a filter inside a closed folder is
        // not in shownList and gets no selection.
        String filterId = filterSettings.getFilter().getId();
        for (AbstractIdItem item : shownList) {
            if (item.getId().equals(filterId)) {
                listAdapter.setSelection(item);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onDetached() {
    }

    protected void onItemClick(AbstractIdItem item) {
        if (item instanceof FolderItem) {
            FolderItem folder = (FolderItem) item;
            // The position is read before toggling; opening inserts the folder's items right after
            // it, so a folder at index 2 with three filters puts them at 3, 4 and 5.
            int position = shownList.indexOf(folder);
            folder.setOpen(!folder.isOpen());
            if (folder.isOpen()) {
                shownList.addAll(position + 1, folder.getItemList());
            } else {
                // Closing removes each of the folder's items again.
                for (AbstractIdItem subItem : folder.getItemList()) {
                    shownList.remove(subItem);
                }
            }
            // Redraws the folder item so its new open state shows.
            listAdapter.invalidateItem(folder);
        } else {
            FilterAsset filter = assetConfig.getAssetById(FilterAsset.class, item.getId());
            // An id with no FilterAsset in the asset config falls back to NONE_FILER rather than
            // null.
            filterSettings.setFilter(filter != null ? filter : FilterAsset.NONE_FILER);
            saveLocalState();
            // The new filter may lack an intensity config, which hides the slider.
            updateSeekBar();
        }
    }

    /** The slider shows the intensity while a filter with an intensity is chosen. */
    private void updateSeekBar() {
        // The value is loaded even when the slider ends up hidden.
        seekSlider.setValue(filterSettings.getIntensity());
        seekSlider.setVisibility(filterSettings.getFilter().hasIntensityConfig() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onOnSeekBarValueChange(@NonNull SeekSlider seekBar, float value) {
        filterSettings.setIntensity(value);
    }

    @Override
    public void onOnSeekBarThumbLeaved(@NonNull SeekSlider seekBar, float value) {
        // One history step per drag, saved when the thumb is released.
        saveLocalState();
    }
}
