/*
 * Drives the photo and video editors as a host app would: it starts them from a real Intent made
 * by a builder or the result contract, then clicks views, presses back and saves, and checks what
 * the screen shows and the result the editor finishes with. setUp registers AdjustingPanel under
 * TOOL_ID and writes a 64 x 48 PNG as the source. Each test grants only the licences it needs, and
 * tearDown revokes them all. After every step the main looper is idled so the work the UI posts
 * can run. GL frames are drawn by the tests through RoxChain.onGl, and the video tests read the
 * example video and its configuration from src/start.
 */
package ly.img.android.pesdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.TestSave;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.opengl.egl.GLThread;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.VideoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.StandInCodecs;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.EditorSaveState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxChain;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel;
import ly.img.android.pesdk.ui.panels.MenuToolPanel;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToolItem;
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView;
import ly.img.android.pesdk.ui.widgets.ProgressView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's jobs as a host app starts them: open, main menu, undo and redo, close and save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class EditorJobsTest {
    /** A tool of the tests: it needs the adjustments feature and records the adjustments. */
    public static class AdjustingPanel extends AbstractToolPanel {
        /**
         * Passes the state handler up, so the panel works on the editor's own settings.
         */
        public AdjustingPanel(@NonNull StateHandler stateHandler) {
            super(stateHandler);
        }

        @Override
        public Feature feature() {
            // Opening this tool needs the ADJUSTMENTS licence;
            // aToolWhoseFeatureIsNotLicensedIsNotOpened relies on it being missing.
            return Feature.ADJUSTMENTS;
        }

        @Override
        protected int getLayoutResource() {
            // A plain list-item layout, so the panel has a view to inflate and place in the tool
            // container.
            return R.layout.imgly_list_item_space;
        }

        @Override
        protected Class<? extends Settings>[] getHistorySettings() {
            // Changes made to ColorAdjustmentSettings while this panel is open become one history
            // step on accept and are taken back on cancel, as undoAndRedoFollowTheHistory checks.
            return new Class[]{ColorAdjustmentSettings.class};
        }

        /**
         * Nothing is held by the panel, so there is nothing to release on detach.
         */
        @Override
        protected void onDetached() {
        }
    }

    /**
     * The id under which the panel is registered and listed in the main menu; the same id is used
     * to open it.
     */
    private static final String TOOL_ID = "test_tool_adjust";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The source file's Uri, which the tests expect back in the editor's state and in its result.
     */
    private Uri source;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // Registered before any editor opens, so the menu can find the panel for this id.
        UiStateMenu.registerPanel(TOOL_ID, AdjustingPanel.class, R.string.pesdk_adjustments_title_name);
        File file = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 x 48 pixels; the save test expects the exported file to have the same size.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        source = Uri.fromFile(file);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /**
     * With withTestTool, the main menu's tool list is replaced by a single "Adjust" item that
     * opens TOOL_ID; without it, the default list is kept.
     */
    private PhotoEditorSettingsList settings(boolean withTestTool) {
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(source);
        if (withTestTool) {
            list.getSettingsModel(UiConfigMainMenu.class).setToolList(new ToolItem(TOOL_ID, "Adjust", ImageSource.create(R.drawable.imgly_icon_tool_adjust)));
        }
        return list;
    }

    /** A host activity starts the editor through PhotoEditorBuilder; the editor is built from the started Intent. */
    private PhotoEditorActivity open(PhotoEditorSettingsList list) {
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within the next second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Like idle, but checks the condition and advances the looper 50 ms at a time, sleeping 5 ms
     * of real time between rounds for other threads; fails with "timed out" after 20 seconds of
     * real time.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static UiStateMenu menu(EditorActivity editor) {
        return editor.getStateHandler().getStateModel(UiStateMenu.class);
    }

    /** The labels of a list in the view, as shown. */
    private static List<String> labels(EditorActivity editor, int listId) {
        RecyclerView list = editor.findViewById(listId);
        List<String> labels = new ArrayList<>();
        // Only rows the RecyclerView has laid out are children, and a row without a label view is
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.label);
            if (label != null) labels.add(label.getText().toString());
        }
        return labels;
    }

    private static View toolView(EditorActivity editor, int listId, int position) {
        RecyclerView list = editor.findViewById(listId);
        // The item at that position must be laid out, or findViewHolderForAdapterPosition returns
        // null; the tests click this contentHolder view or check its enabled state.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contentHolder);
    }

    private static int positionOf(MenuToolPanel menu, int optionId) {
        // Looked up by id because an option's position depends on the list; throws an
        // AssertionError when the id is missing.
        List<OptionItem> options = menu.getQuickOptionList();
        for (int i = 0; i < options.size(); i++) if (options.get(i).getId() == optionId) return i;
        throw new AssertionError("no option " + optionId);
    }

    @Test
    public void theBuilderOpensTheEditorOnTheImageWithTitleBarAndMainMenu() {
        PhotoEditorActivity editor = open(settings(false));

        assertEquals(source, editor.getStateHandler().getStateModel(LoadSettings.class).getSource());
        assertNotNull(editor.findViewById(R.id.rootView));
        UiStateMenu menu = menu(editor);
        assertTrue(menu.getCurrentTool() instanceof MenuToolPanel);
        assertTrue(menu.getCurrentTool().isAttached());
        ViewGroup titles = editor.findViewById(R.id.actionBarTitleBox);
        // The title box's last child holds the editor's title.
        assertEquals("Photo Editor", ((TextView) titles.getChildAt(titles.getChildCount() - 1)).getText().toString());
        // No licence: no tool is offered.
        assertEquals(0, ((RecyclerView) editor.findViewById(R.id.optionList)).getAdapter().getItemCount());
    }

    @Test
    public void theResultContractMakesTheEditorIntentAndReadsItsResult() {
        PhotoEditorActivityResultContract contract = new PhotoEditorActivityResultContract(null);
        Intent intent = contract.createIntent(RuntimeEnvironment.getApplication(), settings(false));
        assertEquals(PhotoEditorActivity.class.getName(), intent.getComponent().getClassName());
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        idle();
        assertEquals(source, editor.getStateHandler().getStateModel(LoadSettings.class).getSource());

        // No result Intent: the system cancelled.
        assertEquals(EditorSDKResult.Status.CANCELED_BY_SYSTEM, contract.parseResult(Activity.RESULT_CANCELED, null).getStatus());
    }

    @Test
    public void theMainMenuOffersOnlyLicensedToolsWhosePanelIsThere() {
        // The default list: no tool without a licence, and with every feature only the tools whose
        // panel is in the app.
        assertEquals(0, new StateHandler(RuntimeEnvironment.getApplication(), settings(false)).getStateModel(UiConfigMainMenu.class).getToolList().size());
        // Every feature is licensed from here to the end of the test.
        TestLicence.grant(Feature.values());
        for (ToolItem tool : new StateHandler(RuntimeEnvironment.getApplication(), settings(false)).getStateModel(UiConfigMainMenu.class).getToolList()) {
            // Every tool in the default list must have registered panel data, or the menu would
            // offer a tool with no panel.
            assertNotNull(UiStateMenu.getPanelData(tool.getId()));
        }
        assertNotNull(UiStateMenu.getPanelData(MenuToolPanel.TOOL_ID));

        // A configured tool is listed, opens its panel over the menu, and back returns.
        PhotoEditorActivity editor = open(settings(true));
        // The configured list replaces the default, so only the test tool is shown.
        assertEquals(List.of("Adjust"), labels(editor, R.id.optionList));
        toolView(editor, R.id.optionList, 0).performClick();
        idle();
        UiStateMenu menu = menu(editor);
        assertTrue(menu.getCurrentTool() instanceof AdjustingPanel);
        // The opened tool's view is placed inside the tool panel container.
        assertSame(editor.findViewById(R.id.toolPanelContainer), menu.getCurrentTool().getToolView().getParent());
        // While a tool is open, the title box's first child shows that tool's label.
        assertEquals("Adjust", ((TextView) ((ViewGroup) editor.findViewById(R.id.actionBarTitleBox)).getChildAt(0)).getText().toString());
        editor.onBackPressed();
        idle();
        assertTrue(menu.getCurrentTool() instanceof MenuToolPanel);
        // After back, only one view is left in the container.
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.toolPanelContainer)).getChildCount());
    }

    @Test
    public void aToolWhoseFeatureIsNotLicensedIsNotOpened() {
        PhotoEditorActivity editor = open(settings(true));
        // No licence was granted in this test, so the request is refused and the menu stays the
        // current tool.
        menu(editor).openMainTool(TOOL_ID);
        idle();
        assertTrue(menu(editor).getCurrentTool() instanceof MenuToolPanel);
    }

    @Test
    public void undoAndRedoFollowTheHistory() {
        TestLicence.grant(Feature.ADJUSTMENTS);
        PhotoEditorActivity editor = open(settings(true));
        StateHandler stateHandler = editor.getStateHandler();
        MenuToolPanel menuPanel = (MenuToolPanel) menu(editor).getCurrentTool();
        // Looked up again on each call, because the quick options list can rebind its rows when
        // the history changes.
        java.util.function.Supplier<View> undo = () -> toolView(editor, R.id.quickOptionList, positionOf(menuPanel, MenuToolPanel.OPTION_UNDO));
        java.util.function.Supplier<View> redo = () -> toolView(editor, R.id.quickOptionList, positionOf(menuPanel, MenuToolPanel.OPTION_REDO));
        // Neither undo nor redo is enabled before any change.
        assertFalse(undo.get().findViewById(R.id.image).isEnabled() || redo.get().findViewById(R.id.image).isEnabled());

        // A change made in a tool and applied is one step of the history.
        menu(editor).openMainTool(TOOL_ID);
        idle();
        ColorAdjustmentSettings adjustments = stateHandler.getSettingsModel(ColorAdjustmentSettings.class);
        adjustments.setBrightness(0.5f);
        editor.findViewById(R.id.acceptButton).performClick();
        idle();
        assertTrue(menu(editor).getCurrentTool() instanceof MenuToolPanel);
        assertTrue(stateHandler.getStateModel(HistoryState.class).hasUndoState(0));
        assertTrue(undo.get().findViewById(R.id.image).isEnabled());
        assertFalse(redo.get().findViewById(R.id.image).isEnabled());

        undo.get().performClick();
        idle();
        // Undo brings the brightness back to 0, its value before the tool was opened.
        assertEquals(0f, adjustments.getBrightness(), 0f);
        assertFalse(undo.get().findViewById(R.id.image).isEnabled());
        assertTrue(redo.get().findViewById(R.id.image).isEnabled());

        redo.get().performClick();
        idle();
        assertEquals(0.5f, adjustments.getBrightness(), 0f);
        assertTrue(undo.get().findViewById(R.id.image).isEnabled());
        assertFalse(redo.get().findViewById(R.id.image).isEnabled());

        // Cancelling a tool takes its change back and adds no step.
        menu(editor).openMainTool(TOOL_ID);
        idle();
        adjustments.setBrightness(-0.25f);
        editor.findViewById(R.id.cancelButton).performClick();
        idle();
        assertEquals(0.5f, adjustments.getBrightness(), 0f);
        // The cancelled change added no step, so redo stays off.
        assertFalse(redo.get().findViewById(R.id.image).isEnabled());
    }

    @Test
    public void closingWithoutChangesCancelsAndWithChangesAsksFirst() {
        PhotoEditorActivity unchanged = open(settings(false));
        unchanged.findViewById(R.id.cancelButton).performClick();
        idle();
        // With no change, cancel finishes at once, without asking.
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
        EditorSDKResult result = new EditorSDKResult(shadowOf(unchanged).getResultIntent());
        assertEquals(EditorSDKResult.Status.CANCELED, result.getStatus());
        // The result of a cancel still carries the source Uri.
        assertEquals(source, result.getSourceUri());

        TestLicence.grant(Feature.ADJUSTMENTS);
        PhotoEditorActivity changed = open(settings(true));
        menu(changed).openMainTool(TOOL_ID);
        idle();
        changed.getStateHandler().getSettingsModel(ColorAdjustmentSettings.class).setContrast(0.3f);
        // The first back leaves the tool and keeps the contrast change; the second, on the main
        // menu, asks before closing because there are changes.
        changed.onBackPressed();
        idle();
        changed.onBackPressed();
        idle();
        ConfirmPopupView popup = findPopup(changed.findViewById(R.id.rootView));
        assertNotNull(popup);
        assertFalse(changed.isFinishing());
        // Back closes the question and keeps the editor.
        changed.onBackPressed();
        idle();
        assertNull(findPopup(changed.findViewById(R.id.rootView)));
        assertFalse(changed.isFinishing());

        changed.findViewById(R.id.cancelButton).performClick();
        idle();
        // Closing the question with true confirms it, and the editor then finishes as cancelled.
        findPopup(changed.findViewById(R.id.rootView)).close(true);
        idle();
        assertTrue(changed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
    }

    @Test
    public void anActivityFinishedBeforeItReadItsStateIsDestroyed() {
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(settings(false)).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // Only create runs, so the activity is finished before the rest of its lifecycle, and
        // destroy must still succeed.
        ActivityController<ImgLyActivity> controller = Robolectric.buildActivity(ImgLyActivity.class, intent).create();
        controller.get().finish();
        controller.destroy();
        assertTrue(controller.get().isDestroyed());
    }

    private static ConfirmPopupView findPopup(ViewGroup root) {
        // Searches only the root's direct children; returns null when no question is shown.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ConfirmPopupView) return (ConfirmPopupView) root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void saveExportsAndFinishesWithTheOutputFile() throws Exception {
        PhotoEditorActivity editor = open(settings(false));
        ProgressView progress = findProgress(editor.findViewById(R.id.rootView));
        // The progress view stays hidden until a save starts.
        assertEquals(View.GONE, progress.getVisibility());

        // The preview's GL frames come from its surface, which the device gives; here the test draws them.
        EditorPreview preview = editor.getEditorPreview();
        RoxChain.onGl(preview::glSetup);
        editor.findViewById(R.id.acceptButton).performClick();
        boolean[] progressShown = {false};
        waitFor(() -> {
            // Kept across rounds, because the progress may be hidden again by the time the editor
            // finishes.
            progressShown[0] |= progress.getVisibility() == View.VISIBLE;
            try {
                RoxChain.onGl(() -> {
                    preview.onDrawGl();
                    return null;
                });
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The loop ends once the save has finished the editor.
            return editor.isFinishing();
        });

        assertTrue(progressShown[0]);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        EditorSDKResult result = new EditorSDKResult(shadowOf(editor).getResultIntent());
        assertEquals(EditorSDKResult.Status.EXPORT_DONE, result.getStatus());
        assertEquals(source, result.getSourceUri());
        File output = new File(result.getResultUri().getPath());
        assertTrue(output.length() > 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the size, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getPath(), bounds);
        // No edits were made, so the export keeps the source's 64 x 48 size.
        assertEquals(64, bounds.outWidth);
        assertEquals(48, bounds.outHeight);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the editor start runs it
    public void theVideoEditorOpensTheExampleVideoTrimsItAndSavesIt() throws Exception {
        ActivityController<VideoEditorActivity> controller = openVideoEditor(true);
        VideoEditorActivity editor = controller.get();
        idle();
        List<String> tools = new ArrayList<>();
        for (ToolItem tool : editor.getStateHandler().getStateModel(UiConfigMainMenu.class).getToolList()) tools.add(tool.getId());
        // The order of the tools from the configuration JSON.
        assertEquals(List.of("imgly_tool_composition", "imgly_tool_trim", "imgly_tool_audio_overlay_options", "imgly_tool_transform"), tools);

        // The configured clip is the audio gallery's first track, and accepting it makes it the overlay.
        menu(editor).openMainTool(AudioOverlayOptionsToolPanel.TOOL_ID);
        idle();
        // Selects the first track in the song list.
        toolView(editor, ly.img.android.pesdk.ui.audio_composition.R.id.songList, 0).performClick();
        idle();
        menu(editor).notifyAcceptClicked();
        AudioOverlaySettings overlay = editor.getStateHandler().getSettingsModel(AudioOverlaySettings.class);
        // The overlay is set in the background, so the test waits until its id is example_tone.
        waitFor(() -> overlay.getAudioOverlay() != null && "example_tone".equals(overlay.getAudioOverlay().getId()));
        menu(editor).notifyAcceptClicked();
        idle();

        // Trimming from 500 ms to 1500 ms leaves 1.0 s, which the saved duration must match within
        // 0.15 s.
        editor.getStateHandler().getSettingsModel(TrimSettings.class).setTime(500, 1500, TimeUnit.MILLISECONDS);
        EditorSDKResult result = TestSave.save(editor);
        assertEquals(EditorSDKResult.Status.EXPORT_DONE, result.getStatus());
        VideoSource.FormatInfo saved = VideoSource.create(result.getResultUri()).fetchFormatInfo();
        assertEquals(1.0, saved.getDurationInNano() / 1e9, 0.15);
        // The preview's sound stops with the editor.
        controller.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the editor start runs it
    public void aSaveWithThePreviewFurtherOnSavesTheWholeTrimmedRange() throws Exception {
        ActivityController<VideoEditorActivity> controller = openVideoEditor(false);
        VideoEditorActivity editor = controller.get();
        idle();
        StateHandler state = editor.getStateHandler();
        state.getSettingsModel(TrimSettings.class).setTime(500, 1500, TimeUnit.MILLISECONDS);
        EditorPreview preview = editor.getEditorPreview();
        // The preview is sought to 0.8 s of the trimmed range and drawn there; as the start does before its save, the
        // preview's GL is set up again and draws there too.
        onGl(preview::glSetup);
        // 1.3 s of the video is 1.3 - 0.5 = 0.8 s into the range trimmed above.
        state.getStateModel(VideoState.class).setSeekTimeInNano(1_300_000_000L);
        draw(preview);
        onGl(preview::glSetup);
        draw(preview);
        // Once EXPORT_START has set the frame time back to 0 (on the worker), the GL thread draws one more preview frame,
        // then sets its GL up for the export, as the preview's own thread does once the export lets it draw in the
        // background.
        AtomicBoolean drawn = new AtomicBoolean();
        state.registerEventCallback((event, revert) -> {
            // True only while the export is running and the event comes from a thread other than
            // the GL thread; getAndSet lets this draw and set-up run just once.
            boolean reset = state.getStateModel(EditorSaveState.class).isInExportMode() && !(Thread.currentThread() instanceof GLThread);
            if (reset && !drawn.getAndSet(true)) {
                draw(preview);
                onGl(preview::glSetup);
            }
        }, VideoState.Event.PRESENTATION_TIME);
        EditorSDKResult result = TestSave.pressSave(editor);
        assertTrue(drawn.get());
        // 0.0 s to 1.0 s of the trimmed range at the video's 10 frames a second.
        MediaExtractor saved = new MediaExtractor();
        saved.setDataSource(result.getResultUri().getPath());
        int frames = 0;
        for (int track = 0; track < saved.getTrackCount(); track++) {
            if (saved.getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                saved.selectTrack(track);
                // do-while counts the first sample and then one more for each successful advance.
                do frames++; while (saved.advance());
            }
        }
        saved.release();
        // Frames at 0.0, 0.1, and so on up to 1.0 s, both ends included: 11.
        assertEquals(11, frames);
        controller.pause().stop().destroy();
    }

    /** Opens the example video in the video editor as the editor start does, with or without its configuration. */
    private static ActivityController<VideoEditorActivity> openVideoEditor(boolean configured) throws Exception {
        // The licences for the four tools the configured menu lists.
        TestLicence.grant(Feature.COMPOSITION, Feature.TRIM, Feature.AUDIO, Feature.TRANSFORM);
        StandInCodecs.videoDevice();
        VideoEditorSettingsList list = new VideoEditorSettingsList(false);
        // Paths are relative to the working directory the tests run in.
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(new File("src/start/editor-video.mp4")));
        if (configured) {
            // The configuration is read as UTF-8, parsed by Gson into a Map, and applied to the
            // settings list before the editor is started.
            String json = new String(Files.readAllBytes(new File("src/start/editor-video-config.json").toPath()), "UTF-8");
            ConfigLoader.INSTANCE.readFrom(new com.google.gson.Gson().fromJson(json, Map.class)).applyOn(list);
        }
        Activity host = Robolectric.setupActivity(Activity.class);
        new EditorBuilder(host, VideoEditorActivity.class).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoEditorActivity.class, intent).setup();
    }

    /** Draws a frame of the preview on the GL thread, as its surface asks for one. */
    private static void draw(EditorPreview preview) {
        onGl(() -> {
            preview.onDrawGl();
            return null;
        });
    }

    /** {@link RoxChain#onGl}, for callers that can't throw its checked exception. */
    private static <T> T onGl(Callable<T> block) {
        try {
            // The original exception is kept as the cause.
            return RoxChain.onGl(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ProgressView findProgress(ViewGroup root) {
        // Searches only the root's direct children; unlike findPopup, fails when none is found.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ProgressView) return (ProgressView) root.getChildAt(i);
        }
        throw new AssertionError("no progress view");
    }
}
