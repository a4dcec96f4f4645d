/*
 * Drives the editor's tool panels under Robolectric the way a user would and checks the settings
 * models after each step. Each test calls openTool, which grants one licence feature, builds a
 * settings list around the PNG that setUp writes, starts PhotoEditorActivity with it and taps the
 * tool's row in the main menu. Taps go through click, which presses a RecyclerView row's
 * contentHolder and then runs the main looper; slide and drag feed synthetic touch sequences to
 * sliders and to the preview. The editor field is set by openTool, so menu() and settings() work
 * only after that call, and tearDown calls TestLicence.revokeAll so grants from one test do not
 * carry into the next.
 */
package ly.img.android.pesdk.ui.panels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiConfigFilter;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.FilterItem;
import ly.img.android.pesdk.ui.panels.item.FolderItem;
import ly.img.android.pesdk.ui.panels.item.ToolItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;
import ly.img.android.pesdk.ui.widgets.SeekSlider;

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
 * The tool panels as a person uses them: opened from the main menu behind the licence, items
 * clicked and sliders dragged; the settings follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class ToolPanelsTest {
    /**
     * A fresh temporary directory for each test; setUp writes the source image into it and JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * File URI of the generated PNG, handed to every test's settings list through LoadSettings.
     */
    private Uri source;
    /**
     * The running editor from the latest openTool call; it is null until then.
     */
    private PhotoEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        // The SDK is initialised with the Robolectric application before any settings list or
        // activity is created.
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        File file = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64 by 48 ARGB bitmap is enough input; the quality argument 100 is ignored by
            // the lossless PNG format.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        source = Uri.fromFile(file);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /** Opens the editor with the licensed features and opens the tool from the main menu. */
    private <T extends AbstractToolPanel> T openTool(String toolId, Feature feature, Consumer<PhotoEditorSettingsList> configure) {
        // The grant has to come before the activity is built, because the panels open behind the
        // licence; this call grants only the one feature.
        TestLicence.grant(feature);
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(source);
        // configure may be null; when it is given, it edits the list before the intent is built,
        // so its changes are part of the editor's starting state.
        if (configure != null) configure.accept(list);
        // The intent comes from the activity result contract, and setup() drives the activity
        // through create, start and resume.
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, new ly.img.android.pesdk.ui.activity.PhotoEditorActivityResultContract(null)
                .createIntent(RuntimeEnvironment.getApplication(), list)).setup().get();
        // Runs pending main-looper tasks so the menu panel is in place before it is read.
        idle();
        // Right after start the current tool must be the main menu; the cast fails otherwise.
        MenuToolPanel menu = (MenuToolPanel) menu().getCurrentTool();
        List<ToolItem> tools = menu.getToolList();
        int position = -1;
        // The loop does not break, so with duplicate ids the last matching row wins; position
        // stays -1 when nothing matches.
        for (int i = 0; i < tools.size(); i++) if (tools.get(i).getId().equals(toolId)) position = i;
        assertTrue("no tool " + toolId, position >= 0);
        // The tool is opened by tapping its menu row, as a user would, instead of through the
        // state model.
        click(menu.getToolView(), R.id.optionList, position);
        // The cast is unchecked, so a wrong T fails only with a ClassCastException where the
        // caller stores the result.
        @SuppressWarnings("unchecked") T panel = (T) menu().getCurrentTool();
        // After the tap and the idle the panel must already be attached, so a panel that is still
        // opening fails here.
        assertTrue(panel.isAttached());
        return panel;
    }

    private UiStateMenu menu() {
        return editor.getStateHandler().getStateModel(UiStateMenu.class);
    }

    /**
     * Reads the settings model from the running editor's state handler rather than from the list
     * that was passed in at start.
     */
    private <S extends ly.img.android.pesdk.backend.model.state.manager.Settings> S settings(Class<S> type) {
        return editor.getStateHandler().getSettingsModel(type);
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 500 ms of fake time, so posted UI work
        // finishes after each action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View item(View panelView, int listId, int position) {
        RecyclerView list = panelView.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
        // missing or off-screen position throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(View panelView, int listId, int position) {
        // The tap goes to the row's contentHolder child, not to the row view itself.
        item(panelView, listId, position).findViewById(R.id.contentHolder).performClick();
        idle();
    }

    /**
     * Counts the adapter's items, including rows that are not laid out; the filter test measures
     * folder expansion this way.
     */
    private static int count(View panelView, int listId) {
        return ((RecyclerView) panelView.findViewById(listId)).getAdapter().getItemCount();
    }

    /** A finger put down at fromX and lifted at toX, half way up the view. */
    private static void drag(View view, float fromX, float toX) {
        // All four events share one down time, and their event times step by 20 ms.
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // For drag(v, 200, 150) the x values are 200, 175, 150 and 150: down, two moves, then up
        // where the last move ended.
        float[] xs = {fromX, (fromX + toX) / 2, toX, toX};
        for (int i = 0; i < actions.length; i++) {
            // Meta state is 0; each event is recycled once dispatch returns.
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, actions[i], xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Drags the panel's slider to a fraction of its track, from the left (0) to the right (1). */
    private static float slide(View panelView, float fraction) {
        SeekSlider slider = panelView.findViewById(R.id.seekBar);
        // Checking visibility first makes a panel that hides its slider fail here instead of
        // returning a misleading value.
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The thumb inset is 8 dp converted to pixels; the usable track runs from thumb to width
        // minus thumb.
        float thumb = 8 * slider.getResources().getDisplayMetrics().density;
        // The drag starts at the left edge and ends at thumb + fraction × (width − 2·thumb); with
        // density 1 and a 200 px slider, fraction 0.5 ends at 8 + 0.5 × 184 = 100 px, the middle
        // of the track.
        drag(slider, 0, thumb + fraction * (slider.getWidth() - 2 * thumb));
        // Returns the slider's own value, so callers can check both the slider and the settings
        // model it drives.
        return slider.getValue();
    }

    @Test
    public void transformChoosesAspectsStraightensRotatesFlipsAndResets() {
        TransformToolPanel panel = openTool("imgly_tool_transform", Feature.TRANSFORM, null);
        TransformSettings transform = settings(TransformSettings.class);
        View view = panel.getToolView();

        // Row 2 of the aspect list is expected to be 1:1, so the crop rectangle comes out square
        // within half a unit.
        click(view, R.id.optionList, 2);
        assertEquals("imgly_crop_1_1", transform.getAspectConfig().getId());
        MultiRect crop = transform.obtainCropRect();
        assertEquals(crop.width(), crop.height(), 0.5f);
        // Row 3 is a turnable aspect that starts as 16:9.
        click(view, R.id.optionList, 3);
        assertEquals("imgly_crop_16_9", transform.getAspectConfig().getId());
        // A second tap on the selected toggle turns it round.
        click(view, R.id.optionList, 3);
        assertEquals("imgly_crop_9_16", transform.getAspectConfig().getId());
        // The row's label follows the turned ratio and is written with spaces around the colon.
        assertEquals("9 : 16", ((TextView) item(view, R.id.optionList, 3).findViewById(R.id.label)).getText().toString());

        View straighten = view.findViewById(R.id.straightenSlider);
        // Dragging the straighten slider 50 px to the left, from 200 to 150, is expected to give a
        // positive offset rotation.
        drag(straighten, 200, 150);
        assertTrue(transform.getOrientationOffsetRotation() > 0);

        // Starting from 0, one rotate step is expected to give 270.
        click(view, R.id.quickOptionList, TransformToolPanel.OPTION_ROTATE);
        assertEquals(270, transform.getOrientationRotation());
        click(view, R.id.quickOptionList, TransformToolPanel.OPTION_FLIP_H);
        assertTrue(transform.isHorizontalFlipped());
        // A vertical flip is expected to show up as a horizontal flip plus 180 degrees: the
        // horizontal flag goes back to false, and 270 + 180 = 450 wraps to 90.
        click(view, R.id.quickOptionList, TransformToolPanel.OPTION_FLIP_V);
        assertFalse(transform.isHorizontalFlipped());
        assertEquals(90, transform.getOrientationRotation());

        // Row 0 is free crop; choosing it also clears the rotation and the straighten offset.
        click(view, R.id.optionList, 0);
        assertTrue(transform.getAspectConfig().isFreeCrop());
        assertEquals(0, transform.getOrientationRotation());
        assertEquals(0f, transform.getOrientationOffsetRotation(), 0f);
    }

    @Test
    public void filterFoldersOpenAndCloseAndTheChosenFilterTakesTheIntensity() {
        // Before the activity starts, the callback registers two duotone assets and sets a list
        // made of None plus one folder that holds their items.
        FilterToolPanel panel = openTool("imgly_tool_filter", Feature.FILTER, list -> {
            list.getSettingsModel(AssetConfig.class).addAsset(false, new DuotoneFilterAsset("duo_a", Color.WHITE, Color.BLUE), new DuotoneFilterAsset("duo_b", Color.YELLOW, Color.BLACK));
            DataSourceIdItemList<AbstractIdItem> duotones = new DataSourceIdItemList<>();
            duotones.add(new FilterItem("duo_a", "A"));
            duotones.add(new FilterItem("duo_b", "B"));
            list.getSettingsModel(UiConfigFilter.class).setFilterList(new FilterItem(FilterAsset.NONE_FILTER_ID, "None"),
                    new FolderItem("duotone", R.string.pesdk_filter_title_name, ImageSource.create(R.drawable.imgly_icon_tool_filters), duotones));
        });
        FilterSettings filter = settings(FilterSettings.class);
        View view = panel.getToolView();
        // While the folder is closed, the list shows only None and the folder.
        assertEquals(2, count(view, R.id.optionList));

        click(view, R.id.optionList, 1);
        // Opening the folder inserts its two items after it, giving None, folder, duo_a, duo_b, so
        // row 3 is duo_b.
        assertEquals(4, count(view, R.id.optionList));
        click(view, R.id.optionList, 3);
        assertEquals("duo_b", filter.getFilter().getId());
        // Half way along the track the slider reads 0.5, and the intensity of the chosen filter
        // follows it.
        assertEquals(0.5f, slide(view, 0.5f), 0.01f);
        assertEquals(0.5f, filter.getIntensity(), 0.01f);

        click(view, R.id.optionList, 1);
        // A second tap on the folder closes it, which brings the list back to two rows.
        assertEquals(2, count(view, R.id.optionList));
        click(view, R.id.optionList, 0);
        assertEquals(FilterAsset.NONE_FILTER_ID, filter.getFilter().getId());
        // With no filter chosen, the intensity slider is hidden but keeps its space: INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.seekBar).getVisibility());
    }

    @Test
    public void adjustmentsFollowTheSliderResetAndStepBackAndForth() {
        AdjustmentToolPanel panel = openTool("imgly_tool_adjustment", Feature.ADJUSTMENTS, null);
        ColorAdjustmentSettings adjustments = settings(ColorAdjustmentSettings.class);
        View view = panel.getToolView();

        // Row 1 is expected to be brightness; the right end of the track gives its maximum of 1.
        click(view, R.id.optionList, 1);
        assertEquals(1f, slide(view, 1f), 0f);
        assertEquals(1f, adjustments.getBrightness(), 0f);
        click(view, R.id.optionList, 2);
        // Row 2 is contrast, and the middle of its track reads the neutral value 0.
        assertEquals(0f, slide(view, 0.5f), 0.01f);
        assertEquals(0f, adjustments.getContrast(), 0.01f);

        // Quick option 1 is undo and 2 is redo; the enabled state of the undo icon shows whether
        // any history step is left.
        View undo = item(view, R.id.quickOptionList, 1).findViewById(R.id.image);
        assertTrue(undo.isEnabled());
        // Contrast stayed neutral, so the one step is the brightness.
        click(view, R.id.quickOptionList, 1);
        assertEquals(0f, adjustments.getBrightness(), 0f);
        // After the single step back, undo is disabled again.
        assertFalse(item(view, R.id.quickOptionList, 1).findViewById(R.id.image).isEnabled());
        click(view, R.id.quickOptionList, 2);
        assertEquals(1f, adjustments.getBrightness(), 0f);

        // Row 0 resets the adjustments and hides the slider.
        click(view, R.id.optionList, 0);
        assertEquals(0f, adjustments.getBrightness(), 0f);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.seekBar).getVisibility());
    }

    @Test
    public void focusChoosesEachModeAndTheIntensity() {
        FocusToolPanel panel = openTool("imgly_tool_focus", Feature.FOCUS, null);
        FocusSettings focus = settings(FocusSettings.class);
        View view = panel.getToolView();
        FocusSettings.MODE[] modes = {FocusSettings.MODE.RADIAL, FocusSettings.MODE.MIRRORED, FocusSettings.MODE.LINEAR, FocusSettings.MODE.GAUSSIAN};
        // Rows 1 to 4 hold the modes in the order of the array; row 0 is no focus and is checked
        // last.
        for (int i = 0; i < modes.length; i++) {
            click(view, R.id.optionList, i + 1);
            assertEquals(modes[i], focus.getFocusMode());
        }
        assertEquals(0.5f, slide(view, 0.5f), 0.01f);
        assertEquals(0.5f, focus.getIntensity(), 0.01f);
        click(view, R.id.optionList, 0);
        assertEquals(FocusSettings.MODE.NO_FOCUS, focus.getFocusMode());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.seekBar).getVisibility());
    }

    @Test
    public void overlayTakesItsDefaultsThenTheChosenBlendModeAndIntensity() throws Exception {
        // The overlay list comes from JSON that Gson parses into a Map and ConfigLoader reads;
        // openTool passes applyOn as the callback that writes it into the settings list.
        ly.img.android.sdk.config.Configuration configuration = ly.img.android.sdk.config.ConfigLoader.INSTANCE.readFrom(new com.google.gson.Gson().fromJson(
                "{\"overlay\": {\"items\": [{\"identifier\": \"imgly_overlay_none\", \"name\": \"None\"}, {\"identifier\": \"imgly_overlay_basic\"}]}}", java.util.Map.class));
        OverlayToolPanel panel = openTool("imgly_tool_overlay", Feature.OVERLAY, configuration::applyOn);
        OverlaySettings overlay = settings(OverlaySettings.class);
        View view = panel.getToolView();
        // While no overlay is chosen, the blend-mode list is GONE.
        assertEquals(View.GONE, view.findViewById(R.id.blendModeList).getVisibility());

        click(view, R.id.optionList, 1);
        assertEquals("imgly_overlay_basic", overlay.getOverlayAsset().getId());
        // Choosing the overlay applies its defaults, NORMAL blending and intensity 0.5, before any
        // change by the user.
        assertEquals(BlendMode.NORMAL, overlay.getBlendMode());
        assertEquals(0.5f, overlay.getIntensity(), 0f);
        // Row 2 of the blend-mode list is expected to be OVERLAY.
        click(view, R.id.blendModeList, 2);
        assertEquals(BlendMode.OVERLAY, overlay.getBlendMode());
        assertEquals(0.25f, slide(view, 0.25f), 0.01f);
        assertEquals(0.25f, overlay.getIntensity(), 0.01f);
        // The overlay row shows the intensity as a whole percentage: 0.25 × 100 gives 25.
        assertEquals("25", ((TextView) item(view, R.id.optionList, 1).findViewById(R.id.value)).getText().toString());

        click(view, R.id.optionList, 0);
        // Choosing None sets the NONE_BACKDROP asset and hides the blend modes again.
        assertEquals(OverlayAsset.NONE_BACKDROP, overlay.getOverlayAsset());
        assertEquals(View.GONE, view.findViewById(R.id.blendModeList).getVisibility());
    }

    @Test
    public void brushPaintsAStrokeWithTheChosenBrushAndUndoTakesItBack() {
        BrushToolPanel panel = openTool("imgly_tool_brush", Feature.BRUSH, null);
        BrushSettings brush = settings(BrushSettings.class);
        View view = panel.getToolView();

        // Row 0 opens the colour list, in which row 2 is expected to be red.
        click(view, R.id.optionList, 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.colorList).getVisibility());
        click(view, R.id.colorList, 2);
        assertEquals(Color.RED, brush.getBrushColor());
        click(view, R.id.optionList, 1);
        // Row 1 is size: the right end of the track reads 0.5, the largest size this slider gives.
        assertEquals(0.5f, slide(view, 1f), 0f);
        assertEquals(0.5f, brush.getBrushSize(), 0f);
        click(view, R.id.optionList, 2);
        // Row 2 is hardness; a quarter of the way along the track gives 0.25.
        assertEquals(0.25f, slide(view, 0.25f), 0.01f);
        assertEquals(0.25f, brush.getBrushHardness(), 0.01f);

        View preview = editor.getEditorPreview();
        // A horizontal drag across the preview, from 30% to 70% of its width, paints one stroke in
        // the chosen colour.
        drag(preview, preview.getWidth() * 0.3f, preview.getWidth() * 0.7f);
        assertEquals(1, brush.getPainting().getPaintChunks().size());
        assertEquals(Color.RED, brush.getPainting().getPaintChunks().get(0).getBrush().getColor());

        // Quick option 0 takes the stroke away and option 1 brings it back.
        click(view, R.id.quickOptionList, 0);
        assertEquals(0, brush.getPainting().getPaintChunks().size());
        click(view, R.id.quickOptionList, 1);
        assertEquals(1, brush.getPainting().getPaintChunks().size());

        // Accepted, the stroke is in the history; the result's settings dump parcels both and keeps it.
        editor.findViewById(R.id.acceptButton).performClick();
        idle();
        // The live stroke is the reference: the copy in the dump must have an equal brush and the
        // same point array.
        PaintChunk stroke = brush.getPainting().getPaintChunks().get(0);
        BrushSettings dumped = editor.getStateHandler().createSettingsListDump().getSettingsModel(BrushSettings.class);
        assertEquals(1, dumped.getPainting().getPaintChunks().size());
        assertEquals(stroke.getBrush(), dumped.getPainting().getPaintChunks().get(0).getBrush());
        assertArrayEquals(stroke.getPoints().createArray(), dumped.getPainting().getPaintChunks().get(0).getPoints().createArray(), 0f);
    }
}
