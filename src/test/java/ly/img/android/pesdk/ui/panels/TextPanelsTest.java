/*
 * Runs the text tools and the sprite duration tool through a PhotoEditorActivity built per test,
 * granting the TEXT feature on each open and revoking licences afterwards. setUp writes a 64 by 48
 * PNG as the source and registers two fonts both as assets and as the font list; a new text is
 * expected to get the first listed font. Interaction goes through helpers: click lays a list out
 * at 4000 by 2000 before tapping a position, clickOption first looks up an OptionItem by id, back
 * presses back, and each ends with a second of main-looper idling. Layers are read back from
 * LayerListSettings to check what the taps changed.
 */
package ly.img.android.pesdk.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.TestSave;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.FontItem;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel;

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
 * The text tools and the sprite duration as a person uses them, behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class TextPanelsTest {
    /**
     * Nanoseconds per second; sprite start and end times and the video duration are in
     * nanoseconds.
     */
    private static final long SECOND = 1_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled in setUp and passed to the builder in open, so a test may change it between the two.
     */
    private PhotoEditorSettingsList list;
    private PhotoEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        File file = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(file));
        // The host's fonts.
        AssetConfig assets = list.getSettingsModel(AssetConfig.class);
        for (String font : new String[]{"abril_fatface_regular", "amberlight"}) {
            // The asset id and file path share one base name, and each FontItem below refers to
            // its asset by that id.
            assets.addAsset(false, new FontAsset("imgly_font_" + font, "fonts/imgly_font_" + font + ".ttf"));
        }
        list.getSettingsModel(UiConfigText.class).setFontList(new FontItem("imgly_font_abril_fatface_regular", "Abril"),
                new FontItem("imgly_font_amberlight", "Amberlight"));
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /**
     * Grants the TEXT feature before the editor starts, then builds the activity from the intent
     * the builder recorded on a plain host.
     */
    private void open() {
        TestLicence.grant(Feature.TEXT);
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private UiStateMenu menu() {
        return editor.getStateHandler().get(UiStateMenu.class);
    }

    /**
     * Keeps only TextLayerSettings; other layer types in the list are skipped.
     */
    private List<TextLayerSettings> texts() {
        List<TextLayerSettings> texts = new ArrayList<>();
        for (Object layer : editor.getStateHandler().get(LayerListSettings.class).getLayerSettingsList()) {
            if (layer instanceof TextLayerSettings) texts.add((TextLayerSettings) layer);
        }
        return texts;
    }

    /** Clicks the item at a position of a list of the current tool, as a finger would. */
    private void click(int listId, int position) {
        RecyclerView view = menu().getCurrentTool().getToolView().findViewById(listId);
        // measure(0, 0) passes UNSPECIFIED specs; the fixed layout then gives the list room so the
        // item at the position has a view holder.
        view.measure(0, 0);
        view.layout(0, 0, 4000, 2000);
        view.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contentHolder).performClick();
        idle();
    }

    /** Clicks the option with the id in a list of options. */
    private void clickOption(int listId, int optionId) {
        // Searches the adapter's entities rather than fixed positions; entries that are not an
        // OptionItem are skipped, and a missing id fails the test.
        DataSourceListAdapter adapter = (DataSourceListAdapter) ((RecyclerView) menu().getCurrentTool().getToolView().findViewById(listId)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getEntityAt(i) instanceof OptionItem && ((OptionItem) adapter.getEntityAt(i)).getId() == optionId) {
                click(listId, i);
                return;
            }
        }
        throw new AssertionError("no option " + optionId);
    }

    private void back() {
        editor.onBackPressed();
        idle();
    }

    @Test
    public void aTextIsTypedAddedGetsItsFontColoursAndAlignmentAndIsDeleted() {
        open();
        // Position 0 of the main tool list is taken as the text tool, as the next assertion
        // checks.
        click(R.id.optionList, 0);
        assertTrue(menu().getCurrentTool() instanceof TextToolPanel);
        ((android.widget.EditText) menu().getCurrentTool().getToolView().findViewById(ly.img.android.pesdk.ui.text.R.id.textInput)).setText("Hello");
        // Accepting the typed text adds the layer and moves on to the text options panel.
        editor.findViewById(R.id.acceptButton).performClick();
        idle();
        assertEquals(1, texts().size());
        TextLayerSettings text = texts().get(0);
        TextStickerConfig config = text.getStickerConfig();
        assertEquals("Hello", config.getText());
        assertEquals("imgly_font_abril_fatface_regular", config.getFont().getId());
        assertTrue(menu().getCurrentTool() instanceof TextOptionToolPanel);

        // The font list shows the text in each font.
        clickOption(R.id.optionList, TextOptionToolPanel.OPTION_FONT);
        assertEquals(View.VISIBLE, menu().getCurrentTool().getToolView().findViewById(ly.img.android.pesdk.ui.text.R.id.fontList).getVisibility());
        assertEquals("Hello", FontAsset.currentPreviewText);
        // Position 1 is Amberlight, the second FontItem from setUp.
        click(ly.img.android.pesdk.ui.text.R.id.fontList, 1);
        assertEquals("imgly_font_amberlight", text.getStickerConfig().getFont().getId());

        clickOption(R.id.optionList, TextOptionToolPanel.OPTION_COLOR);
        assertTrue(menu().getCurrentTool() instanceof ColorOptionTextForegroundToolPanel);
        // Positions 3 and 2 of the colour lists are expected to be black and white, so a change in
        // the colour list's order breaks these checks.
        click(R.id.optionList, 3);
        assertEquals(Color.BLACK, text.getStickerConfig().getColor());
        back();
        clickOption(R.id.optionList, TextOptionToolPanel.OPTION_BACKGROUND_COLOR);
        assertTrue(menu().getCurrentTool() instanceof ColorOptionTextBackgroundToolPanel);
        click(R.id.optionList, 2);
        assertEquals(Color.WHITE, text.getStickerConfig().getBackgroundColor());
        back();

        // Two presses of the align option give right, then left.
        clickOption(R.id.optionList, TextOptionToolPanel.OPTION_ALIGN);
        assertEquals(Paint.Align.RIGHT, text.getStickerConfig().getAlign());
        clickOption(R.id.optionList, TextOptionToolPanel.OPTION_ALIGN);
        assertEquals(Paint.Align.LEFT, text.getStickerConfig().getAlign());

        // Delete sits in the quick option list, not the main one.
        clickOption(R.id.quickOptionList, TextOptionToolPanel.OPTION_DELETE);
        assertEquals(0, texts().size());
    }

    @Test
    public void aTextAddedInTheEditorIsSavedWithTheImage() throws Exception {
        open();
        click(R.id.optionList, 0);
        ((android.widget.EditText) menu().getCurrentTool().getToolView().findViewById(ly.img.android.pesdk.ui.text.R.id.textInput)).setText("Bonjour");
        editor.findViewById(R.id.acceptButton).performClick();
        idle();
        // Back leaves the text options before saving.
        back();
        EditorSDKResult result = TestSave.save(editor);
        assertEquals(EditorSDKResult.Status.EXPORT_DONE, result.getStatus());
        // The saved file is located through the result URI's path; a non-empty file means an image
        // was written.
        assertTrue(new File(result.getResultUri().getPath()).length() > 0);
    }

    /** A finger put down at fromX and lifted at toX, at half the view's height. */
    private static void drag(View view, float fromX, float toX) {
        // All three events share the down time t, with the move and up 50 and 100 ms later; the
        // idle afterwards lets the slider's handlers run.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /** The x of a time on a slider over ten seconds (its thumbs are 12 dp wide). */
    private static float x(View slider, double seconds) {
        // 12 dp in pixels from the display density; the track spans the width minus one thumb at
        // each end. At density 1 on the 1000 px layout, 8 s gives 12 + 0.8 × 976 = 792.8.
        float thumb = 12 * slider.getResources().getDisplayMetrics().density;
        return (float) (thumb + seconds / 10 * (slider.getWidth() - 2 * thumb));
    }

    @Test
    public void theSpriteDurationSliderSetsTheStartAndEndOfASprite() {
        open();
        // A ten-second video; a text shown over all of it.
        editor.getStateHandler().get(VideoState.class).setDurationInNano(10 * SECOND);
        TextLayerSettings text = new TextLayerSettings(new TextStickerConfig("Hi", Paint.Align.CENTER, null, Color.WHITE, Color.TRANSPARENT));
        editor.getStateHandler().get(LayerListSettings.class).addAndSelectLayer(text);
        idle();
        menu().openSubTool(SpriteDurationToolPanel.TOOL_ID);
        idle();
        assertTrue(menu().getCurrentTool() instanceof SpriteDurationToolPanel);
        View slider = menu().getCurrentTool().getToolView().findViewById(ly.img.android.pesdk_mobile_ui_sprite_duration.R.id.trimSlider);
        // A fixed 1000 by 100 layout gives x() a known width.
        slider.layout(0, 0, 1000, 100);

        // Dragging the end thumb from 10 s to 8 s moves the end to 8 s.
        drag(slider, x(slider, 10), x(slider, 8));
        assertEquals(8.0, text.getEndTimeInNano() / (double) SECOND, 0.1);
        drag(slider, x(slider, 0), x(slider, 2));
        assertEquals(2.0, text.getStartTimeInNano() / (double) SECOND, 0.1);
        // The start stays a second before the end.
        drag(slider, x(slider, 2), x(slider, 9));
        // The start is held at 7 s, one second before the 8 s end, instead of reaching 9 s.
        assertEquals(7.0, text.getStartTimeInNano() / (double) SECOND, 0.05);

        // Undo takes back the last move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        clickOption(ly.img.android.pesdk_mobile_ui_sprite_duration.R.id.quickOptionList, SpriteDurationToolPanel.OPTION_UNDO);
        // Undo returns the start to 2 s, its value before the held drag.
        assertEquals(2.0, text.getStartTimeInNano() / (double) SECOND, 0.1);
    }
}
