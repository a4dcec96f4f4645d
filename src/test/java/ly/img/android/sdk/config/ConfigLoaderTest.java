/*
 * Reads JSON configurations into plain maps and lists, passes them to
 * ConfigLoader.INSTANCE.readFrom and applies the result on a photo or video settings list. The
 * tests check main menu tools, export settings, asset catalogs, sticker snapping, video library
 * lookups, sticker actions and the refusal of bad values. read turns org.json objects into the
 * HashMap and ArrayList form the loader takes. The configuration sets StickerGlLayer's static
 * snapping fields, so their values are saved when the test object is built and put back in
 * tearDown.
 */
package ly.img.android.sdk.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.VideoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.layer.StickerGlLayer;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.constant.ExportFormat;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings;
import ly.img.android.pesdk.ui.model.state.UiConfigFilter;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.model.state.UiConfigVideoLibrary;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.FontItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem;
import ly.img.android.pesdk.ui.panels.item.VideoClipItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A JSON configuration read into a map, loaded by the configuration loader and applied on a settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    /**
     * Saved when each test instance is created, before any configuration can change them.
     */
    private final float[] rotationSnaps = StickerGlLayer.SORTED_ROTATION_SNAP_POINTS;
    private final float paddingTop = StickerGlLayer.SNAP_PADDING_TOP;

    @After
    public void tearDown() {
        TestLicence.revokeAll();
        // Restoring both fields keeps the snapping set by the configuration out of later tests.
        StickerGlLayer.SORTED_ROTATION_SNAP_POINTS = rotationSnaps;
        StickerGlLayer.SNAP_PADDING_TOP = paddingTop;
    }

    /** The configuration file as the host reads it: JSON objects become maps, arrays lists. */
    private static Map<String, Object> read(String json) throws JSONException {
        // plain returns a map for any JSONObject, so the unchecked cast holds.
        return (Map<String, Object>) plain(new JSONObject(json));
    }

    /**
     * Recurses through nested objects and arrays; strings, numbers, booleans and JSONObject.NULL
     * are returned as they are.
     */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        return value;
    }

    private static List<String> ids(List<? extends AbstractIdItem> items) {
        List<String> ids = new ArrayList<>();
        for (AbstractIdItem item : items) ids.add(item.getId());
        return ids;
    }

    private static String configuration() throws Exception {
        // The resource is read whole and decoded as UTF-8.
        try (InputStream in = ConfigLoaderTest.class.getResourceAsStream("/ly/img/android/config/configuration.json")) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void aConfigurationFileSetsToolsExportCatalogsAndSnapping() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // BRUSH is not granted, so the brush tool configured in the file must be dropped from the
        // main menu.
        TestLicence.grant(Feature.TRANSFORM, Feature.FILTER, Feature.STICKER, Feature.TEXT, Feature.OVERLAY);
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        // The two fonts are the list as it stands before the configuration is applied, so the
        // check below shows what the loader makes of it.
        list.getSettingsModel(UiConfigText.class).getFontList().add(new FontItem("imgly_font_open_sans_bold", "Open Sans"));
        list.getSettingsModel(UiConfigText.class).getFontList().add(new FontItem("imgly_font_other", "Other"));

        // readFrom checks the map; applyOn then writes it into the settings list.
        ConfigLoader.INSTANCE.readFrom(read(configuration())).applyOn(list);

        assertEquals("the brush is left out without its licence",
                List.of("imgly_tool_transform", "imgly_tool_filter", "imgly_tool_sticker_selection", "imgly_tool_text", "imgly_tool_overlay"),
                ids(list.getSettingsModel(UiConfigMainMenu.class).getToolList()));
        PhotoEditorSaveSettings save = list.getSettingsModel(PhotoEditorSaveSettings.class);
        assertEquals(ExportFormat.IMAGE_PNG, save.getExportFormat());
        assertEquals("edited", save.getOutputName());
        assertEquals(50, save.getJpegQuality());

        assertEquals("1920", list.getSettingsModel(UiConfigFilter.class).getFilterList().findById("imgly_lut_ad1920").getName());
        AssetConfig assets = list.getSettingsModel(AssetConfig.class);
        DuotoneFilterAsset sea = (DuotoneFilterAsset) assets.getAssetById(FilterAsset.class, "duo_sea");
        // The duotone's dark and light colours from the file, as packed ARGB ints.
        assertEquals(android.graphics.Color.rgb(0, 0, 102), sea.getDarkColor());
        assertEquals(android.graphics.Color.rgb(51, 255, 255), sea.getLightColor());
        assertEquals("Sea", list.getSettingsModel(UiConfigFilter.class).getFilterList().findById("duo_sea").getName());
        assertNotNull(assets.getAssetById(ImageStickerAsset.class, "dot"));
        // The category mine holds the sticker dot, which is also registered as an asset.
        StickerCategoryItem mine = (StickerCategoryItem) list.getSettingsModel(UiConfigSticker.class).getStickerList("mine");
        assertEquals("dot", mine.getStickerList().get(0).getId());
        assertEquals(0.2f, assets.getAssetById(FrameAsset.class, "edge").getFixedRelativeScale(), 0);
        assertEquals(List.of("imgly_frame_none", "edge"), ids(list.getSettingsModel(UiConfigFrame.class).getFrameList()));
        assertEquals(BlendMode.HARD_LIGHT, assets.getAssetById(OverlayAsset.class, "grain").getBlendMode());
        assertEquals("Grain", list.getSettingsModel(UiConfigOverlay.class).getOverlayList().findById("grain").getName());
        List<FontItem> fonts = list.getSettingsModel(UiConfigText.class).getFontList();
        assertEquals(1, fonts.size());
        assertEquals("Sans", fonts.get(0).getName());

        // The configuration sets the rotation snap points to 0 and 90 degrees, and the top snap
        // padding becomes NaN.
        assertArrayEquals(new float[]{0, 90}, StickerGlLayer.SORTED_ROTATION_SNAP_POINTS, 0);
        assertTrue(Float.isNaN(StickerGlLayer.SNAP_PADDING_TOP));
        // The file's comment key doesn't stop loading; it is logged under the ImglyConfigLoader
        // tag.
        assertTrue("an unknown key is logged and skipped", ShadowLog.getLogsForTag("ImglyConfigLoader").stream().anyMatch(log -> log.msg.contains("unsupported value comment")));
    }

    @Test
    public void aWholeNumberFillsADecimalValue() throws Exception {
        // The 30 is written as a whole number, not a decimal, yet the decimal maximum duration
        // still reads as Double 30.
        assertEquals(Double.valueOf(30), ConfigLoader.INSTANCE.readFrom(read("{\"trim\": {\"maximumDuration\": 30}}")).getTrim().getMaximumDuration());
    }

    @Test
    public void categoriesAndClipsGivenByIdAreTakenFromTheVideoLibrary() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.COMPOSITION);
        VideoEditorSettingsList list = new VideoEditorSettingsList(false);
        VideoClipItem clip = new VideoClipItem("a", VideoSource.create(Uri.parse("file:///a.mp4")));
        VideoClipCategoryItem mine = new VideoClipCategoryItem("mine", "Mine", clip);
        UiConfigVideoLibrary library = list.getSettingsModel(UiConfigVideoLibrary.class);
        library.setVideoClipLists(mine);

        // One category names only an id that the library already has; the other is new and lists a
        // clip by id.
        ConfigLoader.INSTANCE.readFrom(read("{\"composition\": {\"categories\": [{\"identifier\": \"mine\"}, {\"identifier\": \"more\", \"items\": [{\"identifier\": \"a\"}]}]}}")).applyOn(list);

        // The existing category object itself is reused, not a copy.
        assertSame(mine, library.getVideoClipLists().get(0));
        // The clip in the new category is the library's own clip a.
        assertSame(clip, ((VideoClipCategoryItem) library.getVideoClipLists().get(1)).getVideoClipList().get(0));
    }

    @Test
    public void configuredStickerActionsBecomeLabelledOptions() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        // Actions given as strings become option items with capitalised names, in the order given.
        ConfigLoader.INSTANCE.readFrom(read("{\"sticker\": {\"actions\": [\"straighten\", \"brightness\"]}}")).applyOn(list);
        List<ly.img.android.pesdk.ui.panels.item.OptionItem> options = list.getSettingsModel(UiConfigSticker.class).getOptionList();
        assertEquals(2, options.size());
        assertEquals("Straighten", options.get(0).getName());
        assertEquals("Brightness", options.get(1).getName());
    }

    @Test
    public void valuesOfTheWrongTypeOrOutOfTheirRangeAreRefused() throws Exception {
        IllegalArgumentException wrongType = assertThrows(IllegalArgumentException.class,
                () -> ConfigLoader.INSTANCE.readFrom(read(configuration().replace("\"quality\": 0.5", "\"quality\": true"))));
        assertEquals("Boolean given, but Number required", wrongType.getMessage());
        IllegalArgumentException outOfRange = assertThrows(IllegalArgumentException.class,
                () -> ConfigLoader.INSTANCE.readFrom(read(configuration().replace("\"quality\": 0.5", "\"quality\": 1.5"))));
        // 1.5 has the right type but is out of quality's range.
        assertTrue(outOfRange.getMessage(), outOfRange.getMessage().contains("out of range"));
    }
}
