/*
 * Drives the editor's GIPHY sticker category end to end in Robolectric: a GiphyStandIn built on a
 * folder of GIFs supplies the base URL the settings use, openGiphy starts the editor through
 * PhotoEditorBuilder and opens the category, and the tests then search, page, pick and save.
 * Loading finishes asynchronously, so waitFor alternates idling the main looper with short sleeps
 * until a condition holds or 20 seconds pass. Each test keeps the opened editor and the
 * GiphyStandIn in fields; tearDown closes the latter and revokes the licence setUp granted.
 */
package ly.img.android.pesdk.giphy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.TestSave;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.giphy.model.state.GiphySettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.StickerToolPanel;
import ly.img.android.sdk.config.ConfigLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The GIPHY sticker category as a configuration names it, asking the service's stand-in on this machine, which
 * serves the GIF files of a folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class GiphyStickersTest {
    /**
     * Gives the paging test a fresh folder for its 25 copies; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A path relative to the working directory; the tests expect the grid to show two items from
     * it before any search and one for "cat", its file named cat-waving.gif.
     */
    private static final File GIFS = new File("src/start/giphy");
    /**
     * Set by openGiphy and closed in tearDown; stays null if a test never opens the category.
     */
    private GiphyStandIn giphy;
    private PhotoEditorActivity editor;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.STICKER);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
        if (giphy != null) giphy.close();
    }

    /**
     * Polls done; between checks the main looper runs 50 ms of posted work and the thread sleeps 5
     * ms, letting background loads finish. Fails with "timed out" once 20000 ms of wall time pass.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Opens the editor as the editor start does with -Dgiphy: the stand-in serves the folder's GIFs, the settings
     * point at it and the configuration names the GIPHY category with its key; then the sticker tool and that
     * category. Returns the category's grid.
     */
    private RecyclerView openGiphy(File gifs) throws Exception {
        giphy = new GiphyStandIn(gifs);
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        // A JPEG from the test resources is the image being edited.
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(new File("src/test/resources/images/orientation6.jpg")));
        list.getSettingsModel(GiphySettings.class).setBaseUrl(giphy.getBaseUrl());
        String config = "{\"sticker\": {\"categories\": [{\"identifier\": \"imgly_sticker_category_giphy\", \"provider\": {\"apiKey\": \"word\"}}]}}";
        // The JSON is parsed into a Map and applied through ConfigLoader, so the category and its
        // provider key arrive as configuration rather than through direct settings calls.
        ConfigLoader.INSTANCE.readFrom(new Gson().fromJson(config, Map.class)).applyOn(list);
        Activity host = Robolectric.setupActivity(Activity.class);
        // The builder only starts an activity on host; Robolectric records that intent, which the
        // next two lines use to build the real PhotoEditorActivity.
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        UiStateMenu menu = editor.getStateHandler().get(UiStateMenu.class);
        menu.openMainTool(StickerToolPanel.TOOL_ID);
        // A second of main-looper time lets the sticker tool open before its option list is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView categories = menu.getCurrentTool().getToolView().findViewById(R.id.optionList);
        // Position 0 of the category list is the GIPHY category, the only one the configuration
        // names.
        categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contentHolder).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView grid = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphyGrid);
        // The grid gets an exact 500 by 200 size by hand so the adapter binds view holders that
        // findViewHolderForAdapterPosition can return.
        grid.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 500, 200);
        return grid;
    }

    /**
     * Collects the image sticker layers from the layer list, skipping other layer types, so the
     * count tells how many stickers were added.
     */
    private List<ImageStickerLayerSettings> stickers() {
        List<ImageStickerLayerSettings> layers = new ArrayList<>();
        for (Object layer : editor.getStateHandler().get(LayerListSettings.class).getLayerSettingsList()) {
            if (layer instanceof ImageStickerLayerSettings) layers.add((ImageStickerLayerSettings) layer);
        }
        return layers;
    }

    /**
     * Sets the text and fires the IME search action on the field, as the keyboard's search key
     * would.
     */
    private void search(String text) {
        EditText field = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphySearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theConfiguredCategoryShowsTheGifsSearchesThemAndAChosenOneIsSavedAsALayer() throws Exception {
        RecyclerView grid = openGiphy(GIFS);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        TextView message = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphyMessage);
        assertEquals(View.GONE, message.getVisibility());

        // A term matching no file leaves the grid empty and shows the message.
        search("zebra");
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getItemCount());

        search("cat");
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        // Laid out again so a view holder exists for the new single result before it is clicked.
        grid.layout(0, 0, 500, 200);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> stickers().size() == 1);
        // The chosen GIF is expected in the cache directory under this prefixed name, its bytes
        // equal to the source file's.
        File chosen = new File(editor.getCacheDir(), "imgly_giphy_cat-waving.gif");
        assertArrayEquals(Files.readAllBytes(new File(GIFS, "cat-waving.gif").toPath()), Files.readAllBytes(chosen.toPath()));

        // Accept, pressed until the main menu shows, closes the sticker's tools; there it saves.
        UiStateMenu menu = editor.getStateHandler().get(UiStateMenu.class);
        // Each poll clicks accept until the root tool shows; performClick returns false when no
        // listener handles the click, which also ends the wait and leaves the save assertion to
        // judge.
        waitFor(() -> menu.isRootTool() || !editor.findViewById(R.id.acceptButton).performClick());
        // TestSave.save exports the edited image, which must report EXPORT_DONE with the sticker
        // layer in place.
        assertEquals(EditorSDKResult.Status.EXPORT_DONE, TestSave.save(editor).getStatus());
    }

    @Test
    public void theSearchFieldAndTheDragThumbShowInTheWindowAndATapOnTheFieldFocusesIt() throws Exception {
        RecyclerView grid = openGiphy(GIFS);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // openGiphy laid the grid out by hand, over the field; the window's own layout puts it back.
        grid.requestLayout();
        // Runs the pending layout pass on the main looper before any bounds are read.
        shadowOf(Looper.getMainLooper()).idle();
        Rect window = new Rect();
        assertTrue(editor.findViewById(android.R.id.content).getGlobalVisibleRect(window));
        EditText field = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphySearch);
        // Each view's visible rectangle must lie inside the content area and cover the view's
        // whole width times height, so neither is clipped.
        for (View view : new View[] {field, editor.findViewById(R.id.draggerThumb)}) {
            Rect shown = new Rect();
            assertTrue(view.getGlobalVisibleRect(shown));
            assertTrue(window.contains(shown));
            assertEquals(view.getWidth() * view.getHeight(), shown.width() * shown.height());
        }
        int[] at = new int[2];
        field.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up at the field's centre, in window coordinates, go through the decor
            // view so the touch reaches the field by normal dispatch rather than a direct call.
            editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + field.getWidth() / 2f, at[1] + field.getHeight() / 2f, 0));
        }
        assertTrue(field.isFocused());
    }

    @Test
    public void stickersComePageByPageAndFailuresAddNothingAndSayWhy() throws Exception {
        // 25 copies of one GIF give more items than the first load shows; the grid first reaches
        // at least 20.
        for (int i = 0; i < 25; i++) Files.copy(new File(GIFS, "cat-waving.gif").toPath(), folder.getRoot().toPath().resolve("cat" + i + ".gif"));
        RecyclerView grid = openGiphy(folder.getRoot());
        waitFor(() -> grid.getAdapter().getItemCount() >= 20);
        // Scrolling to the end shows the last row, which asks for the next page.
        grid.scrollBy(0, 10000);
        waitFor(() -> grid.getAdapter().getItemCount() == 25);

        // The sticker's file is gone: no layer, a message.
        for (File gif : folder.getRoot().listFiles()) Files.delete(gif.toPath());
        TextView message = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphyMessage);
        assertEquals(View.GONE, message.getVisibility());
        grid.scrollToPosition(0);
        // After scrolling back the grid is laid out again so position 0 has a view holder.
        grid.layout(0, 0, 500, 200);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(0, stickers().size());

        // The service can't be reached: the search's grid is empty and says so; the panel stays open.
        message.setVisibility(View.GONE);
        // Closing GiphyStandIn makes its base URL unreachable for the next search.
        giphy.close();
        search("cat");
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Stickers could not be loaded", message.getText().toString());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(0, stickers().size());
        assertTrue(editor.getStateHandler().get(UiStateMenu.class).getCurrentTool() instanceof StickerToolPanel);
    }
}
