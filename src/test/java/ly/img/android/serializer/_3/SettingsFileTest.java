/*
 * Checks the version-3 settings file in both directions. The first test edits a state, writes it
 * with the file writer, reads the JSON into a second list built the same way, and compares each
 * value. The other tests go through the typed PESDKFile: `read` and `write` join the JSON reader
 * and writer to FileMapper. They cover reading the edits.json resource and writing it back, which
 * default values the writer still emits, and how malformed files, other versions and unknown
 * values are refused or dropped.
 */
package ly.img.android.serializer._3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.serializer._3._0._0.PESDKFile;
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation;
import ly.img.android.serializer._3._0._0.PESDKFileAudioOperation;
import ly.img.android.serializer._3._0._0.PESDKFileBackgroundRemovalOperation;
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite;
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation;
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation;
import ly.img.android.serializer._3._0._0.PESDKFileMeta;
import ly.img.android.serializer._3._0._0.PESDKFileOperation;
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation;
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite;
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus;
import ly.img.android.serializer._3._0._0.PESDKFileSprite;
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation;
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite;
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite;
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite;
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation;
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation;
import ly.img.android.serializer._3.type.FileMapper;
import ly.img.android.serializer._3.type.IMGLYJsonReader;
import ly.img.android.serializer._3.type.IMGLYJsonWriter;

import org.json.JSONException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings file (format 3) read into its typed form and written back, as the file reader and
 * writer do around the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {
    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so the PNG files from
     * `png` never outlive the test that made them.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the licence state set by the round-trip
        // test is undone before the next test starts.
        TestLicence.revokeAll();
    }

    /**
     * Writes an empty width by height ARGB_8888 bitmap as a PNG into the temporary folder and
     * returns its file Uri; the image source and sticker art are real files that can be opened.
     */
    private Uri png(String name, int width, int height) throws IOException {
        File file = folder.newFile(name);
        // The try-with-resources closes the stream before the Uri is returned, so the PNG is
        // complete on disk when a reader opens it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A settings list of the image, with the assets the app configures. */
    private static PhotoEditorSettingsList list(Uri image, Uri art) {
        // Both the edited list and the fresh list come from this helper, so the ids in the written
        // file ("duo", "star", "imgly_font_x", "edge") resolve to the same assets when read back.
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(image);
        list.getSettingsModel(AssetConfig.class).addAsset(false, new DuotoneFilterAsset("duo", Color.RED, Color.BLACK),
                new ImageStickerAsset("star", ImageSource.create(art)), new FontAsset("imgly_font_x", "fonts/x.ttf"),
                new FrameAsset("edge", ImageSource.create(art), null, 0));
        return list;
    }

    @Test
    public void writesTheEditsIntoASettingsFileAndReadsThemBackIntoAFreshList() throws Exception {
        // The SDK is set up and every Feature is granted before the StateHandler is built.
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.values());
        Uri image = png("image.png", 200, 100);
        Uri art = png("art.png", 20, 20);
        // Edits go through the StateHandler; the assets it holds are the ones registered in
        // `list`.
        StateHandler edited = new StateHandler(RuntimeEnvironment.getApplication(), list(image, art));
        AssetConfig assets = edited.getSettingsModel(AssetConfig.class);
        edited.getSettingsModel(ColorAdjustmentSettings.class).setShadow(0.4f);
        edited.getSettingsModel(ColorAdjustmentSettings.class).setContrast(0.3f);
        edited.getSettingsModel(FilterSettings.class).setFilter(assets.getAssetById(FilterAsset.class, "duo"));
        edited.getSettingsModel(FilterSettings.class).setIntensity(0.75f);
        TransformSettings crop = edited.getSettingsModel(TransformSettings.class);
        crop.setOrientationRotation(90);
        // In the 200 by 100 image this rect spans 0.4 of each side, which is 80 by 40 pixels.
        crop.setRelativeCropRect(new RelativeRectFast(0.2, 0.1, 0.6, 0.5, 2));
        FocusSettings focus = edited.getSettingsModel(FocusSettings.class);
        focus.setFocusMode(FocusSettings.MODE.RADIAL);
        focus.setIntensity(0.5f);
        // The read-back check compares the first, second, fourth and fifth arguments with
        // getFocusX, getFocusY and the inner and outer radius; the third argument is not checked.
        focus.setFocusPosition(0.4, 0.5, 0f, 0.1, 0.2);
        edited.getSettingsModel(FrameSettings.class).setFrameConfig(assets.getAssetById(FrameAsset.class, "edge"));
        edited.getSettingsModel(FrameSettings.class).setFrameOpacity(0.5f);
        LayerListSettings layers = edited.getSettingsModel(LayerListSettings.class);
        // The read-back check expects 0.3, 0.4 and the rotation of 30; the last argument, 0.2, is
        // not checked.
        layers.addLayer(new ImageStickerLayerSettings(assets.getAssetById(ImageStickerAsset.class, "star")).setPosition(0.3, 0.4, 30f, 0.2));
        layers.addLayer(new TextLayerSettings(new TextStickerConfig("hi", Paint.Align.LEFT, assets.getAssetById(FontAsset.class, "imgly_font_x"), Color.RED, Color.BLUE)));

        // The dump of the edited state is written to a string, and its version is checked by
        // parsing that string with the same `read` helper the other tests use.
        String json = new IMGLYFileWriter(edited.createSettingsListDump()).writeJsonAsString();
        assertEquals("3.10.0", read(json).getVersion().toString());

        PhotoEditorSettingsList fresh = list(image, art);
        // The JSON is read into a list that was never edited, so any value that matches below must
        // have come from the file.
        new IMGLYFileReader(fresh).readJson(json, false);
        assertEquals(0.4f, fresh.getSettingsModel(ColorAdjustmentSettings.class).getShadow(), 1e-6);
        assertEquals(0.3f, fresh.getSettingsModel(ColorAdjustmentSettings.class).getContrast(), 1e-6);
        assertEquals("duo", fresh.getSettingsModel(FilterSettings.class).getFilter().getId());
        assertEquals(0.75f, fresh.getSettingsModel(FilterSettings.class).getIntensity(), 1e-6);
        TransformSettings readCrop = fresh.getSettingsModel(TransformSettings.class);
        assertEquals(90, readCrop.getOrientationRotation());
        // The crop is read against the full 200 by 100 image bounds. The expected rect lies inside
        // them, so its left, top, right and bottom come back as written, within 1e-4.
        RelativeRectFast rect = readCrop.getRelativeCropRectInLimits(ly.img.android.pesdk.backend.model.chunk.MultiRect.obtain(0, 0, 200, 100));
        assertArrayEquals(new double[]{0.2, 0.1, 0.6, 0.5}, new double[]{rect.left(), rect.top(), rect.right(), rect.bottom()}, 1e-4);
        FocusSettings readFocus = fresh.getSettingsModel(FocusSettings.class);
        assertEquals(FocusSettings.MODE.RADIAL, readFocus.getFocusMode());
        // The expected order is intensity, then the x, y, inner and outer values passed to
        // setFocusPosition above.
        assertArrayEquals(new double[]{0.5, 0.4, 0.5, 0.1, 0.2}, new double[]{readFocus.getIntensity(), readFocus.getFocusX(), readFocus.getFocusY(), readFocus.getFocusInnerRadius(), readFocus.getFocusOuterRadius()}, 1e-4);
        assertEquals("edge", fresh.getSettingsModel(FrameSettings.class).getFrameConfig().getId());
        assertEquals(0.5f, fresh.getSettingsModel(FrameSettings.class).getFrameOpacity(), 1e-6);
        ImageStickerLayerSettings sticker = null;
        TextLayerSettings text = null;
        // Layers are found by type rather than by index, so the order of the list does not matter.
        // If either layer is missing, its variable stays null and the test fails with a
        // NullPointerException.
        for (Object layer : fresh.getSettingsModel(LayerListSettings.class).getLayerSettingsList()) {
            if (layer instanceof ImageStickerLayerSettings) sticker = (ImageStickerLayerSettings) layer;
            if (layer instanceof TextLayerSettings) text = (TextLayerSettings) layer;
        }
        assertEquals("star", sticker.getStickerConfig().getId());
        assertArrayEquals(new double[]{0.3, 0.4, 30}, new double[]{sticker.getSpriteX(), sticker.getSpriteY(), sticker.getStickerRotation()}, 1e-4);
        assertEquals("hi", text.getStickerConfig().getText());
        assertEquals("imgly_font_x", text.getStickerConfig().getFont().getId());
        assertEquals(Color.BLUE, text.getStickerConfig().getBackgroundColor());
    }
    private static String edits() throws IOException {
        // getResourceAsStream gives null for a missing resource, which fails here with a
        // NullPointerException. Naming the charset "UTF-8" can throw UnsupportedEncodingException,
        // which is an IOException.
        try (InputStream in = SettingsFileTest.class.getResourceAsStream("/ly/img/android/config/edits.json")) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static PESDKFile read(String json) throws Exception {
        // With false, the embedded image data is left out: the next test finds it null, while the
        // last test passes true and gets "AAAA".
        return FileMapper.INSTANCE.readFrom(IMGLYJsonReader.readJson(json, false));
    }

    private static String write(PESDKFile file) throws Exception {
        // The reverse of `read`: the PESDKFile becomes plain maps and arrays through FileMapper,
        // then a JSON string.
        return IMGLYJsonWriter.writerJsonAsString(FileMapper.INSTANCE.writeFrom(file));
    }

    @Test
    public void readsEveryOperationAndWritesTheSameFileBack() throws Exception {
        PESDKFile file = read(edits());

        assertEquals("3.10.0", file.getVersion().toString());
        assertEquals(PESDKFileMeta.Platform.IOS, file.getMeta().getPlatform());
        // The creation time is compared as epoch milliseconds.
        assertEquals(1714979289000L, file.getMeta().getCreatedAt().getDate().getTime());
        assertNull("the embedded image is dropped unless asked for", file.getImage().getData());
        assertEquals(1200, file.getImage().getWidth());

        PESDKFileTransformOperation.Options crop = file.getOperation(PESDKFileTransformOperation.class).getOptions();
        assertEquals(0.9, crop.getEnd().getX(), 0);
        assertEquals("imgly_crop_16_9", crop.getIdentifier());
        assertEquals(90, file.getOperation(PESDKFileOrientationOperation.class).getOptions().getRotation());
        assertEquals(0.75f, file.getOperation(PESDKFileFilterOperation.class).getOptions().getIntensity(), 0);
        assertEquals(0.4f, file.getOperation(PESDKFileAdjustmentsOperation.class).getOptions().getShadows(), 0);
        PESDKFileRadialFocus focus = (PESDKFileRadialFocus) file.getOperation(PESDKFileFocusOperation.class).getOptions();
        assertEquals(0.7f, focus.getOptions().getEnd().getValue()[0], 1e-6);
        assertEquals(-0.5f, file.getOperation(PESDKFileAudioOperation.class).getOptions().getVolumeBalance(), 0);
        assertEquals(5000000000.0, file.getOperation(PESDKFileTrimOperation.class).getOptions().getEndTime(), 0);
        assertTrue(file.getOperation(PESDKFileBackgroundRemovalOperation.class) != null);
        // The resource lists ten operations. The vignette one has no known type, so its slot holds
        // null rather than being removed, and the indices of the others stay the same.
        assertEquals("the unknown vignette operation reads as an empty slot", 10, file.getOperations().length);
        assertNull(file.getOperations()[5]);

        PESDKFileSprite[] sprites = file.getOperation(PESDKFileSpriteOperation.class).getOptions().getSprites();
        // The sticker, text, text design, brush and overlay sprites at indices 0, 1, 2, 3 and 5
        // are cast and checked; index 4 is only counted.
        assertEquals(6, sprites.length);
        PESDKFileStickerSprite sticker = (PESDKFileStickerSprite) sprites[0];
        assertEquals(Collections.singletonMap("variant", "gold"), sticker.getOptions().getMetadata());
        assertEquals(Color.RED, sticker.getOptions().getTintColor().getRgba().getValue());
        assertEquals(0.2, sticker.getOptions().getDimensions().getMax(), 0);
        PESDKFileTextSprite text = (PESDKFileTextSprite) sprites[1];
        assertEquals(Paint.Align.RIGHT, text.getOptions().getAlignment().getValue());
        // This is blue with alpha 128, so the text color carries its alpha through reading.
        assertEquals(Color.argb(128, 0, 0, 255), text.getOptions().getColor().getRgba().getValue());
        assertEquals(42L, ((PESDKFileTextDesignSprite) sprites[2]).getOptions().getSeed());
        assertEquals(2, ((PESDKFileBrushSprite) sprites[3]).getOptions().getPaths()[0].getPoints().length);
        assertEquals(PESDKFileOverlaySpriteOptions.BlendMode.HARD_LIGHT, ((PESDKFileOverlaySprite) sprites[5]).getOptions().getBlendMode());
        assertEquals("my_sticker", file.getAssetLibrary().getAssets().getStickers()[0].getIdentifier());
        assertEquals("42", file.getAssetLibrary().getAssets().getResolvables()[0].getDataAsMap().get("track"));

        // The file writer lists only the operations it has.
        file.setOperations(Arrays.stream(file.getOperations()).filter(Objects::nonNull).toArray(PESDKFileOperation[]::new));
        String written = write(file);
        // The enum values are written in the file's spelling: "hard light", "ios" and "right", not
        // the Java names HARD_LIGHT, IOS and RIGHT.
        assertTrue(written.contains("\"hard light\"") && written.contains("\"ios\"") && written.contains("\"right\""));
        // The written text is compared with a second write of itself rather than with the
        // resource, so key order and formatting in edits.json do not matter; one more read and
        // write must change nothing.
        assertEquals("a written file reads back to the same values", written, write(read(written)));
    }

    @Test
    public void writesRequiredValuesEvenAtTheirDefaultAndSkipsOtherDefaults() throws Exception {
        // Only the identifier is set, so intensity keeps its default.
        PESDKFileFilterOperation filter = new PESDKFileFilterOperation();
        filter.getOptions().setIdentifier("imgly_lut_ad1920");
        // getReader(...).writeObject returns an Object, so the result is cast to the map it is
        // expected to be.
        Map<String, Object> map = (Map<String, Object>) FileMapper.INSTANCE.getReader(PESDKFileFilterOperation.class).writeObject(filter);
        assertEquals("filter", map.get("type"));
        // Intensity is emitted as 1f even at its default value.
        assertEquals(1f, ((Map<String, Object>) map.get("options")).get("intensity"));

        PESDKFileTrimOperation trim = new PESDKFileTrimOperation();
        // Only the start time differs from the defaults.
        trim.getOptions().setStartTime(3.0);
        Map<String, Object> trimOptions = (Map<String, Object>) ((Map<String, Object>) FileMapper.INSTANCE.getReader(PESDKFileTrimOperation.class).writeObject(trim)).get("options");
        // The whole options map must equal a one-entry map, so every other option at its default
        // is left out.
        assertEquals(Collections.singletonMap("startTime", 3.0), trimOptions);
    }

    @Test
    public void refusesMalformedFilesAndOtherVersions() throws Exception {
        // A reader on an unedited list is enough, because each of these files is refused before
        // any setting is applied.
        IMGLYFileReader reader = new IMGLYFileReader(new PhotoEditorSettingsList(false));
        // A truncated object fails as JSON before the version is looked at.
        assertThrows(JSONException.class, () -> reader.readJson("{\"version\": \"3.10.0\", ", false));
        // A top-level array is refused with a JSONException by the low-level reader too.
        assertThrows(JSONException.class, () -> IMGLYJsonReader.readJson("[1, 2]", false));
        // `replace` changes every occurrence of "3.10.0" in the resource. The IOException message
        // must name the version that was found.
        IOException other = assertThrows(IOException.class, () -> reader.readJson(edits().replace("3.10.0", "4.0.0"), false));
        assertTrue(other.getMessage().contains("4.0.0"));
        // An object that has operations but no version key is refused with an IOException.
        assertThrows(IOException.class, () -> IMGLYJsonReader.readJson("{\"operations\": []}", false));
        // With true, the embedded image data is kept as the string found in the resource.
        assertEquals("AAAA", ((Map<?, ?>) IMGLYJsonReader.readJson(edits(), true).get("image")).get("data"));

        // An unknown enum value makes the whole read fail, unlike an unknown operation, which only
        // leaves an empty slot.
        assertThrows("an unknown blend mode refuses the file", RuntimeException.class, () -> read(edits().replace("hard light", "glow")));
        // An extra top-level key is accepted on read, and the assert below shows it is not written
        // back.
        PESDKFile unknownKeys = read(edits().replace("\"meta\"", "\"comment\": \"x\", \"meta\""));
        assertFalse(write(unknownKeys).contains("comment"));
    }
}
