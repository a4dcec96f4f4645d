/*
 * Registers a host-defined CustomStickersFragment subclass, PickingFragment, as a second sticker
 * category next to the emoticon pack and walks it through the editor. The test opens the sticker
 * tool, switches between the custom category and the emoticons, and finds the page through the
 * fragment manager each time to check it is one reused instance that is hidden and shown. Handing
 * an image back through the page's selected listener adds one image sticker layer, after which the
 * page has been told the panel closed and has been removed. Each click goes through an item's
 * content holder and is followed by a second of main-looper idling.
 */
package ly.img.android.pesdk.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.CustomStickerCategoryItem;
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A host's own sticker page registered as a category of the sticker tool (the audio twin is in
 * VideoPanelsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class CustomFragmentsTest {
    /**
     * Holds the generated PNG used both as the edited image and as the picked sticker.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The host's page: the test picks for it. */
    public static class PickingFragment extends CustomStickersFragment {
        /**
         * Becomes true only in onStickerPanelClosed; the fragment holds no other state.
         */
        boolean closed;

        @Override
        public void onStickerPanelClosed() {
            closed = true;
        }
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Clicks the item's contentHolder child and idles a second so the resulting fragment
     * transactions run before the caller checks them.
     */
    private static void click(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contentHolder).performClick();
        idle();
    }

    /**
     * Lists every attached PickingFragment; a size of one after reopening shows the page was
     * reused, not recreated.
     */
    private static List<PickingFragment> pages(PhotoEditorActivity editor) {
        List<PickingFragment> pages = new ArrayList<>();
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PickingFragment) pages.add((PickingFragment) fragment);
        }
        return pages;
    }

    @Test
    public void aCustomStickerPageOpensInItsCategoryAndHandsTheStickerBack() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.STICKER);
        // A blank 16 by 16 PNG written to the temporary folder serves as the editor's source and
        // later as the sticker image.
        File file = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(file));
        // Emoticons come first and the custom page second, matching positions 0 and 1 clicked
        // below.
        list.getSettingsModel(UiConfigSticker.class).setStickerLists(StickerPackEmoticons.getStickerCategory(),
                new CustomStickerCategoryItem("mine", PickingFragment.class, "Mine", null));
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        UiStateMenu menu = editor.getStateHandler().get(UiStateMenu.class);
        menu.openMainTool(StickerToolPanel.TOOL_ID);
        idle();
        RecyclerView categories = menu.getCurrentTool().getToolView().findViewById(R.id.optionList);
        View grid = editor.findViewById(ly.img.android.pesdk.ui.sticker.R.id.grid);
        View container = editor.findViewById(ly.img.android.pesdk.ui.sticker.R.id.custom_stickers_container);

        // Opening the custom category adds the page, shows its container and hides the sticker
        // grid.
        click(categories, 1);
        PickingFragment page = pages(editor).get(0);
        assertTrue(page.isAdded() && !page.isHidden());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        // Another category hides the page; coming back shows the same one again.
        click(categories, 0);
        assertTrue(page.isHidden());
        assertEquals(View.VISIBLE, grid.getVisibility());
        click(categories, 1);
        // assertSame together with a size of one proves the hidden page was shown again rather
        // than a second one added.
        assertSame(page, pages(editor).get(0));
        assertEquals(1, pages(editor).size());
        assertFalse(page.isHidden());

        // Calls the listener a host page would use after a pick, passing an ImageSource of the
        // same PNG.
        page.getStickerSelectedListener().onStickerSelected(ImageSource.create(Uri.fromFile(file)));
        idle();
        List<ImageStickerLayerSettings> stickers = new ArrayList<>();
        for (Object layer : editor.getStateHandler().get(LayerListSettings.class).getLayerSettingsList()) {
            if (layer instanceof ImageStickerLayerSettings) stickers.add((ImageStickerLayerSettings) layer);
        }
        assertEquals(1, stickers.size());
        // The sticker tool gave way to the sticker's options: the page was told and removed.
        assertTrue(page.closed);
        assertTrue(pages(editor).isEmpty());
    }
}
