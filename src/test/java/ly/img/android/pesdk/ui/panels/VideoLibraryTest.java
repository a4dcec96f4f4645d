/*
 * Checks the video composition tool's clip strip and the video library panel under Robolectric,
 * with the TRIM and COMPOSITION features granted. setUp registers three test videos with TestMedia
 * and prepares a settings list; a test may change that list's UI config before calling
 * openComposition, which starts the editor through PhotoEditorBuilder, puts clips A and B in the
 * composition and opens the composition tool. Reordering is driven through VideoComposerView's
 * TouchCallback directly, and every other action through taps on RecyclerView rows followed by
 * idle. The clips helper reads the composition's order back as source URIs, so it can be compared
 * with lists of A, B and C.
 */
package ly.img.android.pesdk.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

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
import ly.img.android.pesdk.backend.decoder.TestMedia;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.model.CompositionPart;
import ly.img.android.pesdk.backend.model.VideoPart;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.EditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigComposition;
import ly.img.android.pesdk.ui.model.state.UiConfigVideoLibrary;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.VideoClipAddItem;
import ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem;
import ly.img.android.pesdk.ui.panels.item.VideoClipItem;
import ly.img.android.pesdk.ui.widgets.VideoComposerView;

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
 * The composition's clip strip and the video library, behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class VideoLibraryTest {
    /**
     * Test video URIs registered with TestMedia in setUp; only the library test adds C to the
     * composition.
     */
    private static final Uri A = Uri.parse("file:///videos/a.mp4");
    private static final Uri B = Uri.parse("file:///videos/b.mp4");
    private static final Uri C = Uri.parse("file:///videos/c.mp4");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built in setUp and read by openComposition, so any change to it must happen before that
     * call.
     */
    private PhotoEditorSettingsList list;
    /**
     * Set by openComposition and null before it.
     */
    private EditorActivity editor;
    private UiStateMenu menu;
    private VideoCompositionSettings composition;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // Both features are granted before any editor starts, in every test of the class.
        TestLicence.grant(Feature.TRIM, Feature.COMPOSITION);
        File image = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(image));
        // All three URIs are registered up front, so the library test can add C without any
        // further setup.
        for (Uri video : new Uri[]{A, B, C}) TestMedia.addVideo(video, 64, 48, 10, 2, 0);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /** Opens the editor with clips A and B in the composition and its tool open. */
    private VideoComposerView openComposition() {
        // A plain host activity starts the editor for a result; Robolectric only records the
        // start, so the intent is captured and the editor is built from it by hand.
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        idle();
        menu = editor.getStateHandler().getStateModel(UiStateMenu.class);
        composition = editor.getStateHandler().getSettingsModel(VideoCompositionSettings.class);
        // The clips go in after the editor is running, through its own settings model, first A and
        // then B.
        composition.addCompositionPart(new VideoPart(VideoSource.create(A)));
        composition.addCompositionPart(new VideoPart(VideoSource.create(B)));
        // The tool is opened through the state model by its id, not by tapping a menu row.
        menu.openMainTool(VideoCompositionToolPanel.TOOL_ID);
        idle();
        // The strip is looked up in the view of the tool that has just become current.
        return menu.getCurrentTool().getToolView().findViewById(R.id.videoComposer);
    }

    private static void idle() {
        // Lets one second of fake time pass on the main looper after each step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(RecyclerView view, int position) {
        // A null holder for a position that is not laid out makes this throw a
        // NullPointerException.
        view.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contentHolder).performClick();
        idle();
    }

    private List<Uri> clips() {
        List<Uri> uris = new ArrayList<>();
        // The list keeps composition order, so it can be compared directly with List.of.
        for (CompositionPart part : composition.getVideos()) uris.add(part.getVideoSource().getSourceAsUri());
        return uris;
    }

    /** The clip of the strip's row. */
    private static CompositionPart clipAt(VideoComposerView strip, int position) {
        // The position must hold a clip row; the cast to VideoItemViewHolder fails for any other
        // kind of holder.
        return ((VideoComposerView.VideoItemViewHolder) strip.findViewHolderForAdapterPosition(position)).getData().getVideo();
    }

    @Test
    public void theStripListsTheClipsReordersThemByDraggingAndLosesADeletedOne() {
        VideoComposerView strip = openComposition();
        // Two clips and the add tile.
        assertEquals(3, strip.getAdapter().getItemCount());
        assertSame(composition.getVideos().get(0), clipAt(strip, 0));
        assertSame(composition.getVideos().get(1), clipAt(strip, 1));

        // A is dragged onto B and dropped: the composition plays B, then A.
        VideoComposerView.TouchCallback drag = strip.new TouchCallback();
        RecyclerView.ViewHolder first = strip.findViewHolderForAdapterPosition(0);
        // onMove returns true when one clip is moved onto another; the composition is checked only
        // after clearView and idle.
        assertTrue(drag.onMove(strip, first, strip.findViewHolderForAdapterPosition(1)));
        drag.clearView(strip, first);
        idle();
        // The order is now B, A, and the strip's row 0 shows B.
        assertEquals(List.of(B, A), clips());
        assertEquals(B, clipAt(strip, 0).getVideoSource().getSourceAsUri());

        // The add tile neither moves nor takes a clip's place.
        assertEquals(0, drag.getMovementFlags(strip, strip.findViewHolderForAdapterPosition(2)));
        assertTrue(!drag.onMove(strip, strip.findViewHolderForAdapterPosition(1), strip.findViewHolderForAdapterPosition(2)));

        // Tapping a clip opens its trim tool, whose delete option removes it from the strip too.
        click(strip, 0);
        assertEquals(VideoCompositionTrimToolPanel.class, menu.getCurrentTool().getClass());
        List<OptionItem> options = editor.getStateHandler().getSettingsModel(UiConfigComposition.class).getQuickOptionListTrimView();
        // Finds the index of the delete option among the trim quick options by comparing ids; if
        // the id were absent, the search would run past the end of the list and throw an
        // IndexOutOfBoundsException.
        int delete = 0;
        while (options.get(delete).getId() != VideoCompositionTrimToolPanel.OPTION_DELETE) delete++;
        click(menu.getCurrentTool().getToolView().findViewById(R.id.quickOptionList), delete);
        // B, which sat in row 0 after the reorder, was the clip opened, so only A remains and the
        // strip holds A plus the add tile.
        assertEquals(List.of(A), clips());
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(A, clipAt(strip, 0).getVideoSource().getSourceAsUri());
    }

    @Test
    public void aClipChosenInTheLibraryIsAddedToTheComposition() {
        // The library lists are set on the settings list before the editor starts: an add item and
        // one category holding clips b and c.
        list.getSettingsModel(UiConfigVideoLibrary.class).setVideoClipLists(
                new VideoClipAddItem(),
                new VideoClipCategoryItem("mine", "Mine", new VideoClipItem("b", VideoSource.create(B)), new VideoClipItem("c", VideoSource.create(C))));
        VideoComposerView strip = openComposition();

        // Row 2 is the add tile, after clips A and B; with categories present, tapping it opens
        // the library panel.
        click(strip, 2);
        assertEquals(VideoLibraryToolPanel.class, menu.getCurrentTool().getClass());
        RecyclerView clipList = menu.getCurrentTool().getToolView().findViewById(ly.img.android.pesdk.ui.video_library.R.id.videoList);
        // The library's video list shows two rows.
        assertEquals(2, clipList.getAdapter().getItemCount());

        // Row 1 of the video list adds C at the end of the composition and returns to the
        // composition tool, leaving the strip with three clips plus the add tile.
        click(clipList, 1);
        assertEquals(List.of(A, B, C), clips());
        assertEquals(VideoCompositionToolPanel.class, menu.getCurrentTool().getClass());
        assertEquals(4, strip.getAdapter().getItemCount());
    }

    @Test
    public void withoutTheAddTileTheLastClipMovesAndWithoutCategoriesNoLibraryOpens() {
        // No add tile: the last clip is the strip's last row and can be dragged.
        list.getSettingsModel(UiConfigComposition.class).setAllowAddVideoClips(false);
        VideoComposerView strip = openComposition();
        // Without the add tile, the strip has only the two clip rows.
        assertEquals(2, strip.getAdapter().getItemCount());
        VideoComposerView.TouchCallback drag = strip.new TouchCallback();
        RecyclerView.ViewHolder last = strip.findViewHolderForAdapterPosition(1);
        assertNotEquals(0, drag.getMovementFlags(strip, last));
        // Dragging the last clip, B, onto row 0 and dropping it gives the order B, A.
        assertTrue(drag.onMove(strip, last, strip.findViewHolderForAdapterPosition(0)));
        drag.clearView(strip, last);
        assertEquals(List.of(B, A), clips());

        // Without categories the library stays shut (adding falls back to the gallery).
        assertTrue(!VideoLibraryToolPanel.openIfEnabled(editor.getStateHandler()));
        // The current tool is still the composition tool.
        assertEquals(VideoCompositionToolPanel.class, menu.getCurrentTool().getClass());
    }
}
