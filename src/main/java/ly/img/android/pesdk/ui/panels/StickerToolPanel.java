/*
 * This panel lets the user pick stickers. A horizontal category list drives either a RecyclerView
 * grid of stickers or a container that hosts custom sticker fragments, whose tags let them be
 * found, hidden and removed later. Clicks reach onItemClick, and a picked sticker goes to
 * chooseSticker(ImageStickerItem). That method either opens a metadata dialog or resolves the
 * asset and hands it to chooseSticker(ImageStickerAsset), which replaces the asset of the selected
 * image sticker layer or adds a new layer. Gallery picks and custom fragment picks become
 * temporary assets in AssetConfig and are chosen on the main thread. UiStateSticker keeps the
 * selected category index, which is restored on attach and re-dispatched when list items are
 * removed.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import ly.img.android.PESDK;
import ly.img.android.SourceType;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.CanvasSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.model.state.UiStateSticker;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.CustomStickerCategoryItem;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.MetadataImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.smart.MetadataProvider;
import ly.img.android.pesdk.ui.smart.StickerMetadataListener;
import ly.img.android.pesdk.ui.sticker.R;
import ly.img.android.pesdk.ui.sticker.custom.CustomStickerSelectedListener;
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment;
import ly.img.android.pesdk.ui.utils.IntentUtils;
import ly.img.android.pesdk.ui.widgets.DraggableExpandView;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * UI Implementation for the Sticker manipulation
 *
 */
public class StickerToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback, CustomStickerSelectedListener, StickerMetadataListener {
    /**
     * Exact tag of the metadata dialog, used to look it up on attach and after metadata arrives.
     * onDetach also removes fragments whose tag contains it.
     */
    private static final String CUSTOM_METADATA_FRAGMENT_TAG = "CUSTOM_METADATA_FRAGMENT_TAG";
    /**
     * Prefix for custom sticker fragment tags. Each fragment is tagged with this prefix plus its
     * category item id, so lookups use prefix+id and hide/remove match with contains.
     */
    private static final String CUSTOM_STICKERS_FRAGMENT_TAG = "CUSTOM_STICKERS_FRAGMENT_TAG";
    public static final String TOOL_ID = "imgly_tool_sticker_selection";
    /**
     * Shared static intent. onAttached sets its data, type and MIME extra on every attach, and
     * useGalleryUploadAction launches a copy of it.
     */
    public static Intent STICKER_PICKER_INTENT = IntentUtils
            .getImagePickerIntent(false);
    private static final int LAYOUT = R.layout.imgly_panel_tool_sticker;

    private RecyclerView gridView;
    private HorizontalListView listView;
    private FragmentContainerView customStickersContainer;
    private DataSourceListAdapter categoryListAdapter;
    private DataSourceListAdapter gridAdapter;

    private UiStateSticker uiStateSticker;
    private AssetConfig assetConfig;
    private LayerListSettings layerSettings;
    /**
     * Layer whose asset is replaced on the next pick. When null, a pick adds a new layer. Captured
     * in onAttached from the current layer selection.
     */
    private ImageStickerLayerSettings selectedSticker;
    private UiConfigSticker uiConfigSticker;

    private DraggableExpandView expandView;
    /**
     * Set when an image sticker click is accepted, so further sticker clicks are ignored until it
     * is reset: in the replace branch of chooseSticker, when the metadata dialog is created or
     * fails to open, or in onDetached.
     */
    private boolean clickedOnSticker = false;

    @Keep
    public StickerToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);

        // Models are cached once here and read by the attach, click and callback paths.
        assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
        layerSettings = stateHandler.getSettingsModel(LayerListSettings.class);
        uiConfigSticker = stateHandler.getSettingsModel(UiConfigSticker.class);
        uiStateSticker = stateHandler.getStateModel(UiStateSticker.class);
    }

    private void dispatchPanelClosedToCustomStickerFragments() {
        // Called from onDetach before the removals, so each CustomStickersFragment is told the
        // panel closed while it is still in the fragment manager.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomStickersFragment) {
                ((CustomStickersFragment) fragment).onStickerPanelClosed();
            }
        }
    }

    /**
     * Hides every fragment whose tag contains the custom stickers prefix, except doNotHide.
     * Passing null hides all of them. The transaction is opened lazily, so nothing is committed
     * when no fragment matches. The commit is asynchronous, unlike the removal path.
     */
    private void findAndHideAllCustomStickerFragments(Fragment doNotHide) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = null;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != doNotHide) {
                if (fragment.getTag() != null) {
                    if (fragment.getTag().contains(StickerToolPanel.CUSTOM_STICKERS_FRAGMENT_TAG)) {
                        if (transaction == null) {
                            transaction = fragmentManager.beginTransaction();
                        }
                        transaction.hide(fragment);
                    }
                }
            }
        }
        if (transaction != null) {
            transaction.commit();
        }
    }

    /**
     * Removes every fragment whose tag contains the given text, so the prefix matches every
     * category's fragment. commitNow applies the removal synchronously, before the caller
     * continues, for example before onAttached adds new fragments.
     */
    private void findAndRemoveAllCustomStickerFragments(String tag) {
        FragmentTransaction transaction = null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getTag() != null) {
                if (fragment.getTag().contains(tag)) {
                    if (transaction == null) {
                        transaction = getSupportFragmentManager().beginTransaction();
                    }
                    transaction.remove(fragment);
                }
            }
        }
        if (transaction != null) {
            transaction.commitNow();
        }
    }

    private DialogFragment findCustomMetadataFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CUSTOM_METADATA_FRAGMENT_TAG);
        // The fragment registered under the metadata tag is expected to be a DialogFragment. Null
        // is returned when none is present.
        return fragment == null ? null : (DialogFragment) fragment;
    }

    private CustomStickersFragment findCustomStickersFragment(String id) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CUSTOM_STICKERS_FRAGMENT_TAG + id);
        return fragment == null ? null : (CustomStickersFragment) fragment;
    }

    /**
     * Returns the selected layer only if it is an image sticker layer. Any other selection, or
     * none, yields null, which makes chooseSticker add a new layer.
     */
    private ImageStickerLayerSettings getStickerLayerSettings() {
        AbsLayerSettings selectedSprite = layerSettings.getSelected();
        return selectedSprite instanceof ImageStickerLayerSettings ? (ImageStickerLayerSettings) selectedSprite :
                null;
    }

    /**
     * Callback for the gallery pick. Any result code other than RESULT_OK is ignored. An image URI
     * becomes a temporary asset, which is registered in AssetConfig, added to the personal sticker
     * list and then chosen on the main thread. Any other source type only shows a toast.
     */
    private void useGalleryUploadActionResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            SourceType sourceType = SourceType.detectTypeSafe(data.getData());
            if (sourceType == SourceType.IMAGE) {
                final ImageStickerAsset asset = ImageStickerAsset.createTemporaryStickerAsset(data.getData());

                StateHandler stateHandler = getStateHandler();
                stateHandler.get(AssetConfig.class).addAsset(asset);
                UiConfigSticker uiConfigSticker = stateHandler.get(UiConfigSticker.class);
                uiConfigSticker.addToPersonalStickerList(ImageStickerItem.createFromAsset(asset));

                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        chooseSticker(asset);
                    }
                });
            } else {
                Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_unknown_source_from_gallery, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Attach a new sticker to the list of sprites
     *
     * @param stickerAsset the sticker asset to be attached
     */
    public void attachSticker(ImageStickerAsset stickerAsset) {
        StateHandler stateHandler = getStateHandler();
        // A new image sticker layer model is created from the asset. It is not yet part of the
        // layer list.
        SpriteLayerSettings spriteLayer = stateHandler.createLayerSettingsModel(ImageStickerLayerSettings.class,
                stickerAsset);

        // With auto-select on, the new layer is added and becomes the selection. Otherwise it is
        // only added, and the menu steps back one level.
        boolean autoSelectSprites = stateHandler.getStateModel(CanvasSettings.class).getAutoSelectSprites();
        if (autoSelectSprites) {
            layerSettings.addAndSelectLayer(spriteLayer);
        } else {
            layerSettings.addLayer(spriteLayer);
            stateHandler.getStateModel(UiStateMenu.class).goBackwards(false);
        }
    }

    /**
     * Choose the sticker to be used for the next generated sprite
     *
     * @param stickerAsset the sticker asset to be selected
     */
    public void chooseSticker(ImageStickerAsset stickerAsset) {
        // With no selected image sticker layer the asset becomes a new layer. Otherwise the
        // existing layer's asset is swapped in place. For NO_OPTIONS assets, solid and colorize
        // colors are reset to transparent so earlier colors are not kept. The click guard is
        // cleared only in this replace branch. The expand view closes in both cases.
        if (selectedSticker == null) {
            attachSticker(stickerAsset);
        } else {
            selectedSticker.setStickerConfig(stickerAsset);
            if (ImageStickerAsset.OPTION_MODE.NO_OPTIONS.equals(stickerAsset.getOptionMode())) {
                selectedSticker.setSolidColor(Color.TRANSPARENT);
                selectedSticker.setColorizeColor(Color.TRANSPARENT);
            }
            clickedOnSticker = false;
        }
        if (expandView != null) {
            expandView.close();
        }
    }

    @NonNull
    @Override
    protected Animator createExitAnimator(@NonNull View view) {
        // On exit the whole panel fades out while sliding down by the option list's height, both
        // over 300 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0, listView.getHeight())
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(view));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @NonNull
    @Override
    protected Animator createShowAnimator(@NonNull View view) {
        // On show, the list slides up from its full height and the expand view from half its own
        // height. For example, a 400 px tall expand view starts 200 px low. Both fade in together
        // over 300 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(listView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(expandView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(listView, "translationY", listView.getHeight(), 0f),
                ObjectAnimator.ofFloat(expandView, "translationY", expandView.getHeight() / 2.f, 0f)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(listView, expandView));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @Override
    protected void onAttached(Context context, @NonNull View childView) {
        super.onAttached(context, childView);
        // Clears custom sticker fragments still present in the fragment manager, so the category
        // restore below creates or shows fresh ones.
        findAndRemoveAllCustomStickerFragments(CUSTOM_STICKERS_FRAGMENT_TAG);
        // A metadata dialog that is still open is wired to this panel again, so its result reaches
        // setMetadata.
        DialogFragment fragment = findCustomMetadataFragment();
        if (fragment != null) {
            ((MetadataProvider) fragment).setStickerMetadataListener(this);
        }

        StickerToolPanel.STICKER_PICKER_INTENT.setDataAndType(MediaStore.Images.Media
                        .EXTERNAL_CONTENT_URI,
                "image/*");
        StickerToolPanel.STICKER_PICKER_INTENT.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});

        // Captured once per attach. Selection changes made afterwards are not seen by
        // chooseSticker.
        selectedSticker = getStickerLayerSettings();

        gridView = (RecyclerView) childView.findViewById(R.id.grid);
        listView = (HorizontalListView) childView.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
        expandView = (DraggableExpandView) childView.findViewById(R.id.expandView);
        customStickersContainer = (FragmentContainerView) childView.findViewById(R.id.custom_stickers_container);

        // The panel listens to the category list so removals can re-dispatch the selection.
        // onDetach unregisters it.
        DataSourceArrayList dataSourceArrayList = uiConfigSticker.getStickerLists();
        dataSourceArrayList.addCallback(this);

        if (listView != null) {
            categoryListAdapter = new DataSourceListAdapter();
            categoryListAdapter.setData(dataSourceArrayList);
            categoryListAdapter.setOnItemClickListener(this);
            listView.setAdapter(categoryListAdapter);
        }

        if (gridView != null) {
            // The grid adapter starts without data. It is filled when a StickerCategoryItem is
            // dispatched.
            gridAdapter = new DataSourceListAdapter();
            gridAdapter.setOnItemClickListener(this);
            gridView.setAdapter(gridAdapter);
        }

        // Restores the saved category. If the saved index holds something other than a category
        // item, entries are scanned from index 0 upward until one is found or the item count is
        // reached. Dispatching the click fills the grid or the custom container, and setSelection
        // highlights the item.
        DataSourceInterface entity = categoryListAdapter.getEntityAt(uiStateSticker.getSelectedCategory());
        int i = 0;
        while (entity != null &&
                !(entity instanceof StickerCategoryItem) &&
                !(entity instanceof CustomStickerCategoryItem) &&
                i < categoryListAdapter.getItemCount()) {
            entity = categoryListAdapter.getEntityAt(i++);
        }
        if (entity != null) {
            categoryListAdapter.dispatchOnItemClick(entity);
            categoryListAdapter.setSelection(entity);
        }
    }

    @Override
    protected int onBeforeDetach(@NonNull View v, boolean saveState) {
        // When state is saved on leaving, the layer selection is cleared.
        if (saveState) {
            layerSettings.setSelected(null);
        }
        return super.onBeforeDetach(v, saveState);
    }

    @Override
    public void onDetach() {
        // Fragments are notified first and then removed synchronously, sticker fragments before
        // the metadata dialog. The list callback is unregistered last.
        dispatchPanelClosedToCustomStickerFragments();
        findAndRemoveAllCustomStickerFragments(CUSTOM_STICKERS_FRAGMENT_TAG);
        findAndRemoveAllCustomStickerFragments(CUSTOM_METADATA_FRAGMENT_TAG);
        uiConfigSticker.getStickerLists().removeCallback(this);
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        // Layer list changes are the only settings listed for this panel's history.
        return new Class[]{LayerListSettings.class};
    }

    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }

    @Override
    public void onStickerSelected(@NonNull ImageSource imageSource) {
        final ImageStickerAsset asset = ImageStickerAsset.createTemporaryStickerAsset(imageSource);

        StateHandler stateHandler = getStateHandler();
        stateHandler.get(AssetConfig.class).addAsset(asset);

        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                chooseSticker(asset);
            }
        });
    }

    @Override
    public void setMetadata(@NonNull Map<String, String> metadata) {
        // Uses the asset stored when the dialog was opened and clears it from UiStateSticker, so a
        // later call cannot reuse it. A new asset is built from it with the metadata. On the main
        // thread it is chosen, then the dialog, if present, is dismissed.
        ImageStickerAsset stickerAsset = uiStateSticker.getSelectedMetadataImageStickerAsset();
        uiStateSticker.setSelectedMetadataImageStickerAsset(null);
        final ImageStickerAsset asset = ImageStickerAsset.createWithMetadata(stickerAsset,
                metadata);
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                chooseSticker(asset);
                DialogFragment fragment = findCustomMetadataFragment();
                if (fragment != null) {
                    fragment.dismiss();
                }
            }
        });
    }

    protected void useGalleryUploadAction() {
        final ImgLyActivity activity = getActivity();
        // A copy is launched, so the static template is not changed per launch. If no activity can
        // handle it, a toast is shown instead.
        final Intent intent = new Intent(STICKER_PICKER_INTENT);
        try {
            activity.getActivityResult(intent, this::useGalleryUploadActionResult);
        } catch (ActivityNotFoundException e) { // If no Activity is available
            Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_no_gallery_found, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the removal callbacks act, because only removals can take away the selected category.
     * The other notifications are deliberately empty.
     */
    @Override
    public void beforeListItemRemoved(List dataSourceArrayList, int pos) {

    }

    @Override
    public void beforeListItemsRemoved(List dataSourceArrayList, int startPos, int endPos) {

    }

    @Override
    public void listInvalid(List dataSourceArrayList) {

    }

    @Override
    public void listItemAdded(List dataSourceArrayList, int pos) {

    }

    @Override
    public void listItemChanged(List dataSourceArrayList, int pos) {

    }

    @Override
    public void listItemRemoved(final List dataSourceListAdapter, final int pos) {
        // Deferred 100 ms on the list view's handler. If the removed position was the selected
        // one, a click is dispatched at the same index, which now holds the following item. For
        // example, if selected category 3 is removed, the item that was at 4 is shown.
        listView.postDelayed(() -> {
            if (uiStateSticker.getSelectedCategory() == pos) {
                categoryListAdapter.dispatchOnItemClick(pos);
                categoryListAdapter.setSelection(pos);
            }
        }, 100);

    }

    @Override
    public void listItemsAdded(List dataSourceArrayList, int startPos, int endPos) {

    }

    @Override
    public void listItemsRemoved(final List dataSourceArrayList, final int startPos, final int endPos) {
        listView.postDelayed(() -> {
            // startPos is inclusive and endPos exclusive. For example, start 2 and end 5 covers
            // categories 2, 3 and 4. The click is re-dispatched at the stored index, which now
            // holds the item after the removed range.
            if (uiStateSticker.getSelectedCategory() >= startPos && uiStateSticker.getSelectedCategory() < endPos) {
                categoryListAdapter.dispatchOnItemClick(uiStateSticker.getSelectedCategory());
                categoryListAdapter.setSelection(uiStateSticker.getSelectedCategory());
            }
        }, 100);
    }

    @Override
    protected void onDetached() {
        // Resets the guard so that sticker clicks work on the next attach.
        clickedOnSticker = false;
    }

    @Override
    public void onItemClick(@NonNull AbstractIdItem item) {
        // While the guard is set, further image sticker clicks do not choose a sticker.
        if (!clickedOnSticker && item instanceof ImageStickerItem) {
            clickedOnSticker = true;
            chooseSticker((ImageStickerItem) item);
        } else if (item instanceof PersonalStickerAddItem) {
            useGalleryUploadAction();
        } else if (item instanceof StickerCategoryItem) {
            // Standard category: the grid is shown, and the custom container and all custom
            // fragments are hidden. The position is stored for later restore, and the grid scrolls
            // to the top before its data is swapped.
            gridView.setVisibility(View.VISIBLE);
            customStickersContainer.setVisibility(View.GONE);
            findAndHideAllCustomStickerFragments(null);
            int newPosition = categoryListAdapter.getPosition(item);
            uiStateSticker.setSelectedCategory(newPosition);

            gridView.scrollToPosition(0);
            gridAdapter.setData(((StickerCategoryItem) item).getStickerList());

            final RelativeLayout view = expandView;
            if (view != null) {
                // Opening is posted, so it runs after the current message instead of during the
                // click.
                view.post(() -> expandView.open());
            }
        } else if (item instanceof CustomStickerCategoryItem) {
            CustomStickerCategoryItem customItem = (CustomStickerCategoryItem) item;
            // Custom category: the fragment is found by prefix plus item id and, if missing,
            // created through its no-argument constructor and added. An existing fragment is shown
            // again. If instantiation fails, the trace is printed and fragment stays null.
            CustomStickersFragment fragment = findCustomStickersFragment(item.getId());
            gridView.setVisibility(View.GONE);
            customStickersContainer.setVisibility(View.VISIBLE);
            int newPosition = categoryListAdapter.getPosition(item);
            uiStateSticker.setSelectedCategory(newPosition);

            if (fragment == null) {
                Class<? extends CustomStickersFragment> clazz = customItem.getFragmentClass();
                try {
                    fragment = clazz.newInstance();
                    fragment.setStickerSelectedListener(this);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.custom_stickers_container, fragment, CUSTOM_STICKERS_FRAGMENT_TAG + item.getId())
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .show(fragment)
                        .commitAllowingStateLoss();
            }

            // Hides every other custom fragment. With a null fragment after a failed creation, all
            // custom fragments are hidden.
            findAndHideAllCustomStickerFragments(fragment);

            final RelativeLayout view = expandView;
            if (view != null) {
                view.post(() -> expandView.open());
            }
        }
    }

    private void chooseSticker(ImageStickerItem item) {
        // The item is resolved to its asset through the AssetConfig map of image sticker assets.
        ImageStickerAsset stickerAsset = item.getData(assetConfig.getAssetMap(ImageStickerAsset.class));
        // Metadata items open a dialog instead of choosing directly. The asset is stored in
        // UiStateSticker for setMetadata, and the guard is released once the dialog's lifecycle
        // reaches created, or right away if opening fails. Other items are chosen immediately.
        if (item instanceof MetadataImageStickerItem) {
            MetadataImageStickerItem selectedItem = (MetadataImageStickerItem) item;
            Class<? extends DialogFragment> clazz = selectedItem.getFragmentClass();
            try {
                DialogFragment fragment = clazz.newInstance();
                ((MetadataProvider) fragment).setStickerMetadataListener(this);
                uiStateSticker.setSelectedMetadataImageStickerAsset(stickerAsset);
                fragment.show(getSupportFragmentManager(), CUSTOM_METADATA_FRAGMENT_TAG);

                fragment.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onCreate(@NonNull LifecycleOwner owner) {
                        clickedOnSticker = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                clickedOnSticker = false;
            }
        } else {
            chooseSticker(stickerAsset);
        }
    }
}
