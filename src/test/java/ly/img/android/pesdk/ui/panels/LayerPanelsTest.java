/*
 * Drives the photo editor through its tool panels the way a person would: a plain host activity
 * starts PhotoEditorBuilder with the settings list, and the captured intent builds a
 * PhotoEditorActivity. Each test configures list before open, since open hands it to the builder,
 * and then clicks list items, drags sliders and presses back. Afterwards it checks the layers and
 * settings held by the editor's StateHandler. The helpers measure and lay out each RecyclerView
 * before touching it, and idle after every action so that posted work, such as switching panels,
 * runs before the next check. Stickers, frames and text designs are covered.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.TestSave;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic;
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocks;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrate;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.FrameItem;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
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
 * The sprite tools as a person uses them: open from the main menu, click items, move sliders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class LayerPanelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Configured in setUp and by each test before open; changes made to it after open don't reach
     * the assertions, which read the editor's own state through get.
     */
    private PhotoEditorSettingsList list;
    /**
     * Set by open; get, tool and every click helper read it, so they only work after open.
     */
    private PhotoEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        File file = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64 x 48 bitmap written as PNG is the editor's source.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(file));
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /**
     * Grants only this test's feature, so the main menu is expected to lead to that one tool.
     */
    private void open(Feature feature) {
        TestLicence.grant(feature);
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        // The shadow hands back the intent that was started for a result, and the editor activity
        // is then built from it directly.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        idle();
        // Clicks the first main menu item; the tests then check that it opened the licensed tool.
        click(R.id.optionList, 0);
    }

    private static void idle() {
        // Robolectric's paused main looper runs the tasks already posted and those due within one
        // second, which covers delayed panel changes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private <T extends ly.img.android.pesdk.backend.model.state.manager.StateObservable<?>> T get(Class<T> type) {
        // Reads from the editor's StateHandler, not from list, so the checks see what the editor
        // changed.
        return editor.getStateHandler().get(type);
    }

    private AbstractToolPanel tool() {
        return get(UiStateMenu.class).getCurrentTool();
    }

    /** The layers of a type, bottom to top. */
    private <T> List<T> layers(Class<T> type) {
        List<T> layers = new java.util.ArrayList<>();
        // Layers keep the order of the layer list, filtered to the given type and cast to it.
        for (Object layer : get(LayerListSettings.class).getLayerSettingsList()) if (type.isInstance(layer)) layers.add(type.cast(layer));
        return layers;
    }

    /** Clicks the item at a position of a list of the current tool, as a finger would. */
    private void click(int listId, int position) {
        RecyclerView view = tool().getToolView().findViewById(listId);
        // A RecyclerView binds no view holders until it is measured and laid out; 4000 x 2000 is
        // wide enough for every item to be attached, and without it the holder lookup returns
        // null.
        view.measure(0, 0);
        view.layout(0, 0, 4000, 2000);
        // The click goes to the item's contentHolder child, where the item view takes its clicks.
        view.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contentHolder).performClick();
        // Idle so the panel change the click causes has happened before the next step.
        idle();
    }

    /** Clicks the option with the id in a list of options. */
    private void clickOption(int listId, int optionId) {
        RecyclerView view = tool().getToolView().findViewById(listId);
        // Looks the option up by id in the adapter's entities, then clicks its position; an id
        // that isn't listed fails the test with an AssertionError.
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            DataSourceInterface item = ((ly.img.android.pesdk.ui.adapter.DataSourceListAdapter) view.getAdapter()).getEntityAt(i);
            if (item instanceof OptionItem && ((OptionItem) item).getId() == optionId) {
                click(listId, i);
                return;
            }
        }
        throw new AssertionError("no option " + optionId);
    }

    @Test
    public void stickersAreChosenFromACategoryColouredFlippedBroughtToFrontAndDeleted() {
        // The only sticker category is the emoticons pack, so optionList position 0 opens it.
        list.getSettingsModel(UiConfigSticker.class).setStickerLists(StickerPackEmoticons.getStickerCategory());
        // The host makes the grin sticker one that takes an ink colour.
        list.getSettingsModel(AssetConfig.class).getAssetMap(ImageStickerAsset.class).add(new ImageStickerAsset("imgly_sticker_emoticons_grin",
                ImageSource.create(ly.img.android.R.drawable.imgly_sticker_emoticons_grin), ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER));
        open(Feature.STICKER);
        assertTrue(tool() instanceof StickerToolPanel);

        click(R.id.optionList, 0);
        // The first sticker of the grid is the grin, which adds a layer and opens the sticker
        // options.
        click(ly.img.android.pesdk.ui.sticker.R.id.grid, 0);
        List<ImageStickerLayerSettings> layers = layers(ImageStickerLayerSettings.class);
        assertEquals(1, layers.size());
        ImageStickerLayerSettings grin = layers.get(0);
        assertEquals("imgly_sticker_emoticons_grin", grin.getStickerConfig().getId());
        assertTrue(tool() instanceof StickerOptionToolPanel);

        // Option 2 opens the ink colour panel, which the grin offers because it is colourizable.
        clickOption(R.id.optionList, 2);
        assertTrue(tool() instanceof ColorOptionStickerInkToolPanel);
        // The third colour entry is expected to be white.
        click(R.id.optionList, 2);
        assertEquals(Color.WHITE, grin.getColorizeColor());
        // Back returns from the colour panel to the sticker options.
        editor.onBackPressed();
        idle();

        // Quick option 3 flips the selected sticker horizontally.
        clickOption(R.id.quickOptionList, 3);
        assertTrue(grin.isHorizontalFlipped());

        // Add a second sticker (a plain one: the pack's laugh), then bring the first to the front.
        clickOption(R.id.quickOptionList, 0);
        assertTrue(tool() instanceof StickerToolPanel);
        click(R.id.optionList, 0);
        click(ly.img.android.pesdk.ui.sticker.R.id.grid, 1);
        layers = layers(ImageStickerLayerSettings.class);
        assertEquals(2, layers.size());
        // The laugh sticker is added on top, at index 1, and offers no options.
        assertEquals(ImageStickerAsset.OPTION_MODE.NO_OPTIONS, layers.get(1).getStickerConfig().getOptionMode());
        get(LayerListSettings.class).setSelected(grin);
        idle();
        // Quick option 6 moves the grin to the top, index 1 of the bottom-to-top list.
        clickOption(R.id.quickOptionList, 6);
        assertSame(grin, layers(ImageStickerLayerSettings.class).get(1));

        // Quick option 7 deletes the selected grin, leaving only the laugh.
        clickOption(R.id.quickOptionList, 7);
        assertEquals(1, layers(ImageStickerLayerSettings.class).size());
        assertFalse(layers(ImageStickerLayerSettings.class).contains(grin));
    }

    @Test
    public void aDeleteOptionTheHostAddsToTheStickerOptionsDeletesTheSticker() {
        list.getSettingsModel(UiConfigSticker.class).setStickerLists(StickerPackEmoticons.getStickerCategory());
        // Option id 7 added to the sticker options is the same delete as quick option 7 in the
        // test above.
        list.getSettingsModel(UiConfigSticker.class).getOptionList().add(new ly.img.android.pesdk.ui.panels.item.StickerOption(7));
        open(Feature.STICKER);
        click(R.id.optionList, 0);
        click(ly.img.android.pesdk.ui.sticker.R.id.grid, 0);
        assertEquals(1, layers(ImageStickerLayerSettings.class).size());
        clickOption(R.id.optionList, 7);
        assertTrue(layers(ImageStickerLayerSettings.class).isEmpty());
    }

    /** The labels shown by a list of the current tool. */
    private List<String> labels(int listId) {
        // Laid out like click so the children exist; only attached children are read, and a child
        // without a label view is skipped.
        RecyclerView view = tool().getToolView().findViewById(listId);
        view.measure(0, 0);
        view.layout(0, 0, 4000, 2000);
        List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            android.widget.TextView label = view.getChildAt(i).findViewById(R.id.label);
            if (label != null) labels.add(label.getText().toString());
        }
        return labels;
    }

    /** Drags the slider of the current tool to a fraction of its track. */
    private void slide(int sliderId, float fraction) {
        // The slider is laid out 1000 wide and 48 high, so y = 24 is its middle.
        android.view.View slider = tool().getToolView().findViewById(sliderId);
        slider.layout(0, 0, 1000, 48);
        // The track is taken to start at the left padding plus 8 density-independent pixels and to
        // end as far from the right edge; with no padding at density 1, x = 8 and fraction 0.25
        // gives 8 + 0.25 * 984 = 254.
        float x = slider.getPaddingLeft() + 8 * slider.getResources().getDisplayMetrics().density;
        x += fraction * (1000 - 2 * x);
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // A down then an up at the same point, both at time 0, make a tap on the track.
            slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, 24, 0));
        }
        idle();
    }

    @Test
    public void aFrameIsChosenAmongThoseOfTheCropAspectAndGetsItsWidthAndOpacity() {
        CropAspectAsset square = new CropAspectAsset("imgly_crop_1_1", 1, 1, false);
        ly.img.android.pesdk.linker.ConfigMap<FrameAsset> frames = list.getSettingsModel(AssetConfig.class).getAssetMap(FrameAsset.class);
        frames.add(new FrameAsset("frame_square", ly.img.android.R.drawable.imgly_icon_tool_frame, square, 1));
        frames.add(new FrameAsset("frame_wide", ly.img.android.R.drawable.imgly_icon_tool_frame, new CropAspectAsset("imgly_crop_16_9", 16, 9, false), 2));
        // The none frame is there by default; the basic pack's frame fits every aspect and its width can be changed.
        list.getSettingsModel(UiConfigFrame.class).setFrameList(new FrameItem(FrameAsset.NONE_FRAME_ID, "None", null),
                new FrameItem("frame_square", "Square", null), new FrameItem("frame_wide", "Wide", null), FramePackBasic.getFramePack().get(0));
        // The crop aspect is square before the editor opens, so the frame list is filtered for 1:1
        // from the start.
        list.getSettingsModel(TransformSettings.class).setAspect(square);
        open(Feature.FRAME);

        // Without a frame the options open the frame list, which offers the frames of the crop aspect.
        assertTrue(tool() instanceof FrameToolPanel);
        // The wide frame is missing because it belongs to 16:9; the basic pack's frame fits every
        // aspect.
        assertEquals(List.of("None", "Square", "Basic"), labels(R.id.optionList));
        // Position 2 is the basic frame, the only one whose width can be changed.
        click(R.id.optionList, 2);
        FrameSettings frameSettings = get(FrameSettings.class);
        assertEquals("imgly_frame_basic", frameSettings.getFrameConfig().getId());
        // Accepting leaves the list for the frame options.
        editor.findViewById(R.id.acceptButton).performClick();
        idle();
        assertTrue(tool() instanceof FrameOptionToolPanel);

        // Option 3 adjusts the width; the 0.02 tolerance allows for the slider turning a touch
        // position into a value.
        clickOption(R.id.optionList, 3);
        slide(ly.img.android.pesdk.ui.frame.R.id.seekBar, 0.25f);
        assertEquals(0.25f, frameSettings.getFrameScale(), 0.02f);
        // Option 4 adjusts the opacity, with the same slider and tolerance.
        clickOption(R.id.optionList, 4);
        slide(ly.img.android.pesdk.ui.frame.R.id.seekBar, 0.5f);
        assertEquals(0.5f, frameSettings.getFrameOpacity(), 0.02f);

        // Another crop aspect: the list follows it.
        clickOption(R.id.optionList, 5);
        assertTrue(tool() instanceof FrameToolPanel);
        get(TransformSettings.class).setAspect(list.getSettingsModel(AssetConfig.class).getAssetMap(CropAspectAsset.class).get("imgly_crop_16_9"));
        idle();
        // The list now offers the wide frame and no longer the square one.
        assertEquals(List.of("None", "Wide", "Basic"), labels(R.id.optionList));
    }

    @Test
    public void aConfiguredTextDesignIsTypedAddedGetsItsLayoutColourAndInversionAndIsSaved() throws Exception {
        // The map mirrors the JSON form read from a file; the items list is an ArrayList rather
        // than the immutable List.of.
        ConfigLoader.INSTANCE.readFrom(Map.of("textdesign", Map.of("items", new ArrayList<>(List.of(
                Map.of("identifier", TextDesignBlocks.ID), Map.of("identifier", TextDesignCelebrate.ID)))))).applyOn(list);
        open(Feature.TEXT_DESIGN);

        assertTrue(tool() instanceof TextDesignToolPanel);
        ((android.widget.EditText) tool().getToolView().findViewById(ly.img.android.pesdk.ui.text_design.R.id.textInput)).setText("Hello world");
        editor.findViewById(R.id.acceptButton).performClick();
        idle();
        List<TextDesignLayerSettings> designs = layers(TextDesignLayerSettings.class);
        assertEquals(1, designs.size());
        TextDesignLayerSettings design = designs.get(0);
        assertEquals("Hello world", design.getText());
        // The new design uses the first configured layout, Blocks.
        assertEquals(TextDesignBlocks.ID, design.getStickerConfig().getId());
        assertTrue(tool() instanceof TextDesignOptionToolPanel);

        clickOption(R.id.optionList, TextDesignOptionToolPanel.OPTION_LAYOUT);
        assertTrue(tool() instanceof TextDesignLayoutToolPanel);
        // The seed is kept so the layout change can be shown to produce a new one.
        long seed = design.getSeed();
        // Position 1 is the second configured layout, Celebrate.
        click(R.id.optionList, 1);
        assertEquals(TextDesignCelebrate.ID, design.getStickerConfig().getId());
        assertFalse(seed == design.getSeed());
        editor.onBackPressed();
        idle();

        clickOption(R.id.optionList, TextDesignOptionToolPanel.OPTION_COLOR);
        assertTrue(tool() instanceof ColorOptionTextDesignToolPanel);
        // Position 1 of the colour list is expected to be black.
        click(R.id.optionList, 1);
        assertEquals(Color.BLACK, design.getColor());
        editor.onBackPressed();
        idle();

        clickOption(R.id.quickOptionList, TextDesignOptionToolPanel.OPTION_INVERT);
        assertTrue(design.isInverted());
        editor.onBackPressed();
        idle();
        // The edited image is exported with the design, and the export must report that it
        // completed.
        assertEquals(EditorSDKResult.Status.EXPORT_DONE, TestSave.save(editor).getStatus());
    }
}
