/*
 * Drives the editor's audio overlay, trim and composition panels under Robolectric as a person
 * would. Each test configures a settings list, opens a real editor activity on it, switches tools
 * through UiStateMenu, and then clicks, drags or sets video state. It then asserts on the settings
 * models the editor holds. The licence grants in setUp happen before any editor opens, and
 * tearDown revokes them. Clicks and drags idle the main looper afterwards, so panels and labels
 * are updated before they are read. Results that may arrive later, such as an accepted track, are
 * polled for with waitFor.
 */
package ly.img.android.pesdk.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.AudioSource;
import ly.img.android.pesdk.backend.decoder.TestMedia;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.model.CompositionPart;
import ly.img.android.pesdk.backend.model.VideoPart;
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.EditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigAudio;
import ly.img.android.pesdk.ui.model.state.UiConfigComposition;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem;
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem;
import ly.img.android.pesdk.ui.panels.item.CustomAudioTrackCategoryItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.custom.CustomAudioFragment;
import ly.img.android.pesdk.ui.panels.item.OptionItem;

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
 * The audio and video panels as a person uses them, behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class VideoPanelsTest {
    /**
     * A second in nanoseconds, the unit of the VideoState durations and of the overlay and trim
     * times the tests read back.
     */
    private static final long SECOND = 1_000_000_000L;
    /**
     * Only a key for TestMedia: each test registers it with TestMedia.addAudio(SONG, 10), which
     * the assertions treat as a 10 s track, before an AudioSource is built from it.
     */
    private static final Uri SONG = Uri.parse("file:///music/song.m4a");

    /**
     * JUnit gives each test a fresh directory for the source image and removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Settings put on this list before open() are what the editor starts with. After open() the
     * tests read the editor's own models through its state handler.
     */
    private PhotoEditorSettingsList list;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // Only audio, trim and composition are licensed, so a test needing another feature must
        // grant it too.
        TestLicence.grant(Feature.AUDIO, Feature.TRIM, Feature.COMPOSITION);
        // A real 64×48 PNG gives the editor a loadable image source. Video durations are then set
        // by hand in each test through VideoState.
        File image = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(image));
    }

    @After
    public void tearDown() {
        // Revokes every grant so each test starts from setUp's grants alone.
        TestLicence.revokeAll();
    }

    /**
     * Starts the editor as an app would. A blank host activity launches it through
     * PhotoEditorBuilder, and the intent it fired is taken from the shadow instead of being run. A
     * PhotoEditorActivity is then built from that intent and taken through setup. Request code 7
     * is never checked.
     */
    private EditorActivity open() {
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        EditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        // Lets work posted during the editor's startup run before the test touches any tool.
        idle();
        return editor;
    }

    private static void idle() {
        // Runs main-looper tasks due within the next second of Robolectric's clock, so delayed UI
        // updates finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls a condition for up to 20 s of wall time and fails with "timed out" after that. Each
     * round advances the main looper by 50 ms of fake time so posted callbacks can run. The 5 ms
     * sleep gives other threads real time to post them.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Clicks an item of a list in the current tool's view. */
    private static void click(UiStateMenu menu, int listId, int position) {
        // The list must already hold a laid-out view holder at this position; otherwise the lookup
        // gives null and the click throws.
        RecyclerView view = menu.getCurrentTool().getToolView().findViewById(listId);
        // The click goes to the item's contentHolder child, not to the item view itself.
        view.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contentHolder).performClick();
        idle();
    }

    /** A finger put down at fromX and lifted at toX, at half the view's height. */
    private static void drag(View view, float fromX, float toX) {
        // All three events share one down time and are 50 ms apart. There is no move in between,
        // so the view sees a single jump from fromX to toX.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        // Idling afterwards lets the state changes caused by the drag be applied before the caller
        // asserts.
        idle();
    }

    @Test
    public void anAudioOverlayIsPickedFromTheGalleryLevelledWindowedAndDeleted() throws Exception {
        // The song is made an asset and the only item of the single "music" category, so it sits
        // at position 0 of the gallery's list.
        TestMedia.addAudio(SONG, 10);
        list.getSettingsModel(AssetConfig.class).addAsset(false, new AudioTrackAsset("song", AudioSource.create(SONG), "Song", "Band"));
        list.getSettingsModel(UiConfigAudio.class).setAudioTrackLists(
                new AudioTrackCategoryItem("music", "Music", Collections.singletonList(new AudioTrackItem("song"))));
        EditorActivity editor = open();
        UiStateMenu menu = editor.getStateHandler().getStateModel(UiStateMenu.class);
        AudioOverlaySettings overlay = editor.getStateHandler().getSettingsModel(AudioOverlaySettings.class);

        // With no overlay yet, the audio tool opens its gallery on the first category.
        menu.openMainTool(AudioOverlayOptionsToolPanel.TOOL_ID);
        idle();
        assertTrue(menu.getCurrentTool() instanceof AudioGalleryToolPanel);
        // Picking position 0 previews the song without making it the overlay yet; its row shows
        // the asset's title.
        click(menu, ly.img.android.pesdk.ui.audio_composition.R.id.songList, 0);
        TextView label = ((RecyclerView) editor.findViewById(ly.img.android.pesdk.ui.audio_composition.R.id.songList))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.label);
        assertEquals("Song", label.getText().toString());

        // Accepting adds the previewed track as the overlay, and the options panel shows it.
        menu.notifyAcceptClicked();
        // Waits until the overlay is set and is this song, not just any track.
        waitFor(() -> overlay.getAudioOverlay() != null && "song".equals(overlay.getAudioOverlay().getId()));
        idle();
        assertTrue(menu.getCurrentTool() instanceof AudioOverlayOptionsToolPanel);
        TextView title = editor.findViewById(ly.img.android.pesdk.ui.audio_composition.R.id.title);
        // The title joins the asset's title and artist with " - ".
        assertEquals("Song - Band", title.getText().toString());

        // The level follows the slider, all the way to the overlay's side.
        View level = editor.findViewById(ly.img.android.pesdk.ui.audio_composition.R.id.seekBar);
        // Moving from the middle to the right edge ends at level 1 (within 0.01), so the slider's
        // right end is full level.
        drag(level, level.getWidth() / 2f, level.getWidth());
        assertEquals(1f, overlay.getAudioLevel(), 0.01f);

        // The overlay plays under 2 s of video.
        editor.getStateHandler().getStateModel(VideoState.class).setDurationInNano(2 * SECOND);
        // Dragging the play window by half the track's width starts the overlay 5 s in; it cannot
        // go past the track's end less the 2 s that play.
        View window = editor.findViewById(ly.img.android.pesdk.ui.audio_composition.R.id.audioPlayWindow);
        // Worked numbers: half the window's width stands for half of the 10 s track, so the start
        // lands at 5 s. Dragging a full width asks for at least 10 s, which is clamped to 10 − 2 =
        // 8 s exactly.
        drag(window, 0, window.getWidth() / 2f);
        assertEquals(5.0, overlay.getStartInNanoseconds() / (double) SECOND, 0.1);
        drag(window, 0, window.getWidth());
        assertEquals(8 * SECOND, overlay.getStartInNanoseconds());

        // Delete removes the overlay and returns to the main menu.
        List<OptionItem> options = editor.getStateHandler().getSettingsModel(UiConfigAudio.class).getQuickOptionList();
        // Finds the delete option's adapter position by its id. This relies on the adapter showing
        // the quick options in list order, and it runs off the list's end if the option is absent.
        int delete = 0;
        while (options.get(delete).getId() != AudioOverlayOptionsToolPanel.OPTION_DELETE) delete++;
        click(menu, ly.img.android.pesdk.ui.audio_composition.R.id.quickOptionList, delete);
        assertNull(overlay.getAudioOverlay());
        assertTrue(menu.getCurrentTool() instanceof MenuToolPanel);
    }

    @Test
    public void thePlayWindowOfAnOverlaySetBeforeTheEditorOpensIsDragged() {
        TestMedia.addAudio(SONG, 10);
        // The overlay is on the settings list before open(), so the options panel opens on it
        // directly rather than on the gallery. With the same 10 s track under 2 s of video, half
        // the window's width is again 5 s.
        list.getSettingsModel(AudioOverlaySettings.class).setAudioOverlay(new AudioTrackAsset("song", AudioSource.create(SONG), "Song", "Band"));
        EditorActivity editor = open();
        editor.getStateHandler().getStateModel(UiStateMenu.class).openMainTool(AudioOverlayOptionsToolPanel.TOOL_ID);
        idle();
        editor.getStateHandler().getStateModel(VideoState.class).setDurationInNano(2 * SECOND);
        View window = editor.findViewById(ly.img.android.pesdk.ui.audio_composition.R.id.audioPlayWindow);
        drag(window, 0, window.getWidth() / 2f);
        assertEquals(5.0, editor.getStateHandler().getSettingsModel(AudioOverlaySettings.class).getStartInNanoseconds() / (double) SECOND, 0.1);
    }

    /** The x of a time on a trim slider over the given length (its thumbs are 12 dp wide). */
    private static float x(View slider, double seconds, double totalSeconds) {
        // The usable track lies between the two thumbs. Example: width 400 px at density 1 gives
        // 12 + 2.5/10 × (400 − 24) = 106 px for 2.5 s of 10 s.
        float thumb = 12 * slider.getResources().getDisplayMetrics().density;
        return (float) (thumb + seconds / totalSeconds * (slider.getWidth() - 2 * thumb));
    }

    private static String text(UiStateMenu menu, int id) {
        // The id must name a TextView inside the current tool's view.
        return ((TextView) menu.getCurrentTool().getToolView().findViewById(id)).getText().toString();
    }

    @Test
    public void theTrimSliderSetsStartAndEndAndTheLengthLimitsHold() {
        TrimSettings trim = list.getSettingsModel(TrimSettings.class);
        // The limits are set before open() so the editor starts with a 2 s minimum and a 6 s
        // maximum.
        trim.setMinimumVideoLength(2, TimeUnit.SECONDS);
        trim.setMaximumVideoLength(6, TimeUnit.SECONDS);
        EditorActivity editor = open();
        UiStateMenu menu = editor.getStateHandler().getStateModel(UiStateMenu.class);
        // Rebinds trim to the editor's own model, the one the panel changes.
        trim = editor.getStateHandler().getSettingsModel(TrimSettings.class);
        menu.openMainTool(VideoTrimToolPanel.TOOL_ID);
        idle();
        // The video lasts 10 s.
        editor.getStateHandler().getStateModel(VideoState.class).setDurationInNano(10 * SECOND);
        View slider = menu.getCurrentTool().getToolView().findViewById(ly.img.android.pesdk.ui.video_trim.R.id.trimSlider);

        // Moving the start thumb to 2.5 s leaves the end at 6 s. The 3.5 s between them shows as
        // "0:03", so the label drops the fraction.
        drag(slider, x(slider, 0, 10), x(slider, 2.5, 10));
        assertEquals(2.5, trim.getStartTimeInNanoseconds() / (double) SECOND, 0.1);
        assertEquals(6 * SECOND, trim.getEndTimeInNanoseconds());
        assertEquals("0:03", text(menu, ly.img.android.pesdk.ui.video_trim.R.id.duration));
        assertEquals("0:00", text(menu, ly.img.android.pesdk.ui.video_trim.R.id.currentTime));

        // The end stops 2 s after the start, and at most 6 s after it.
        double start = trim.getStartTimeInNanoseconds() / (double) SECOND;
        // Pulling the end thumb to 1 s after the start is under the 2 s minimum, so the end stops
        // at start + 2 s.
        drag(slider, x(slider, 6, 10), x(slider, start + 1, 10));
        assertEquals(trim.getStartTimeInNanoseconds() + 2 * SECOND, trim.getEndTimeInNanoseconds());
        assertEquals("0:02", text(menu, ly.img.android.pesdk.ui.video_trim.R.id.duration));
        // Pushing the end to 10 s would give 10 − 2.5 = 7.5 s, above the 6 s maximum, so the end
        // is capped at start + 6 s, about 8.5 s.
        drag(slider, x(slider, start + 2, 10), x(slider, 10, 10));
        assertEquals(trim.getStartTimeInNanoseconds() + 6 * SECOND, trim.getEndTimeInNanoseconds());
        assertEquals("0:06", text(menu, ly.img.android.pesdk.ui.video_trim.R.id.duration));
    }

    @Test
    public void aClipOfTheCompositionIsTrimmedAndDeleted() {
        Uri first = Uri.parse("file:///videos/first.mp4");
        Uri second = Uri.parse("file:///videos/second.mp4");
        // The tests treat these as a 4 s clip and a 6 s clip, both 64×48, in that order in the
        // composition.
        TestMedia.addVideo(first, 64, 48, 10, 4, 0);
        TestMedia.addVideo(second, 64, 48, 10, 6, 0);
        EditorActivity editor = open();
        UiStateMenu menu = editor.getStateHandler().getStateModel(UiStateMenu.class);
        VideoCompositionSettings composition = editor.getStateHandler().getSettingsModel(VideoCompositionSettings.class);
        composition.addCompositionPart(new VideoPart(VideoSource.create(first)));
        composition.addCompositionPart(new VideoPart(VideoSource.create(second)));
        // Selecting the second clip makes the composition trim panel act on it alone.
        CompositionPart clip = composition.getVideos().get(1);
        editor.getStateHandler().getStateModel(VideoState.class).setSelectedPart(clip);
        menu.openMainTool(VideoCompositionTrimToolPanel.TOOL_ID);
        idle();

        // The second clip loses its first 1.5 s; the duration label shows what is left of it.
        View slider = menu.getCurrentTool().getToolView().findViewById(ly.img.android.pesdk.ui.video_composition.R.id.trimSlider);
        // Positions are mapped over 6 s because this slider spans only the selected clip.
        drag(slider, x(slider, 0, 6), x(slider, 1.5, 6));
        assertEquals(1.5, clip.getTrimStartInNano() / (double) SECOND, 0.1);
        // 6 − 1.5 = 4.5 s remain, shown as "0:04".
        assertEquals("0:04", text(menu, ly.img.android.pesdk.ui.video_trim.R.id.duration));
        // 2 s after the clip's start at 4 s, the current time shows 0:02.
        editor.getStateHandler().getStateModel(VideoState.class).setResultFramePresentationTimeInNano(6 * SECOND);
        idle();
        assertEquals("0:02", text(menu, ly.img.android.pesdk.ui.video_trim.R.id.currentTime));

        // The trim view has its own quick option list, separate from getQuickOptionList.
        List<OptionItem> options = editor.getStateHandler().getSettingsModel(UiConfigComposition.class).getQuickOptionListTrimView();
        int delete = 0;
        while (options.get(delete).getId() != VideoCompositionTrimToolPanel.OPTION_DELETE) delete++;
        click(menu, ly.img.android.pesdk.ui.video_composition.R.id.quickOptionList, delete);
        // Only the selected second clip is removed, so the first one is what remains.
        assertEquals(1, composition.getVideos().size());
        assertEquals(first, composition.getVideos().get(0).getVideoSource().getSourceAsUri());
    }

    /** A custom audio category's page: the test picks for it. */
    public static class PickingFragment extends CustomAudioFragment {
        /**
         * All three callbacks are empty, so this page ignores release, close and pause requests;
         * the test drives it only through selectAudio.
         */
        @Override
        public void onReleaseSelectionRequested() {
        }

        @Override
        public void onAudioPanelClosed() {
        }

        @Override
        public void onPauseRequested() {
        }
    }

    @Test
    public void aCustomAudioFragmentOpensInItsCategoryAndHandsTheTrackBack() throws Exception {
        TestMedia.addAudio(SONG, 10);
        // The only category is a custom one, so the audio tool shows this fragment in its custom
        // container instead of a song list.
        list.getSettingsModel(UiConfigAudio.class).setAudioTrackLists(new CustomAudioTrackCategoryItem("mine", PickingFragment.class, "Mine"));
        EditorActivity editor = open();
        UiStateMenu menu = editor.getStateHandler().getStateModel(UiStateMenu.class);
        AudioOverlaySettings overlay = editor.getStateHandler().getSettingsModel(AudioOverlaySettings.class);
        menu.openMainTool(AudioOverlayOptionsToolPanel.TOOL_ID);
        idle();

        // Finds the fragment the editor created from the class. If there is none, page stays null
        // and the next line throws.
        PickingFragment page = null;
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PickingFragment) page = (PickingFragment) fragment;
        }
        assertTrue(page.isAdded());
        assertEquals(View.VISIBLE, editor.findViewById(ly.img.android.pesdk.ui.audio_composition.R.id.customAudioContainer).getVisibility());

        // The pick goes to the editor as the previewed track, and accepting applies it just as it
        // does for a gallery song.
        page.selectAudio(new AudioTrackAsset("picked", AudioSource.create(SONG), "Picked", "Me"), false);
        menu.notifyAcceptClicked();
        waitFor(() -> overlay.getAudioOverlay() != null && "picked".equals(overlay.getAudioOverlay().getId()));
    }

    @Test
    public void theCompositionToolTrimsTheVideoAndUndoesTheTrim() {
        // An undo button among the quick options (id 1).
        list.getSettingsModel(UiConfigComposition.class).setQuickOptionList(new ToggleOption(1, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_undo)));
        EditorActivity editor = open();
        UiStateMenu menu = editor.getStateHandler().getStateModel(UiStateMenu.class);
        TrimSettings trim = editor.getStateHandler().getSettingsModel(TrimSettings.class);
        menu.openMainTool(VideoCompositionToolPanel.TOOL_ID);
        idle();
        editor.getStateHandler().getStateModel(VideoState.class).setDurationInNano(10 * SECOND);
        View slider = menu.getCurrentTool().getToolView().findViewById(ly.img.android.pesdk.ui.video_composition.R.id.trimSlider);
        // With 10 s of video, moving the start to 2.5 s leaves 7.5 s, shown as "0:07". This tool
        // writes the editor-wide TrimSettings.
        drag(slider, x(slider, 0, 10), x(slider, 2.5, 10));
        assertEquals(2.5, trim.getStartTimeInNanoseconds() / (double) SECOND, 0.1);
        assertEquals("0:07", text(menu, ly.img.android.pesdk.ui.video_trim.R.id.duration));

        List<OptionItem> options = editor.getStateHandler().getSettingsModel(UiConfigComposition.class).getQuickOptionList();
        int undo = 0;
        while (options.get(undo).getId() != 1) undo++;
        // Clicking the option with id 1 undoes the drag, bringing the start back to 0.
        click(menu, ly.img.android.pesdk.ui.video_composition.R.id.quickOptionList, undo);
        assertEquals(0, trim.getStartTimeInNanoseconds());
    }
}
