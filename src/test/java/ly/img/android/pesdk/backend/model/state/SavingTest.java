/*
 * Tests the save settings the state handler provides for each product. For the photo editor it
 * covers the output targets (temp, a user Uri, the gallery) and the export formats; for the video
 * editor, gallery naming and MP4 export; it also checks the date pattern in output file names.
 * saveSettingsOf registers a callback that records every event before returning the SaveSettings,
 * so tests can check which events the setters dispatched.
 */
package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ly.img.android.IMGLY;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.constant.ExportFormat;
import ly.img.android.pesdk.backend.model.constant.OutputType;
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Each test builds its own handler, and all of them record into the shared events list.
     */
    private SaveSettings saveSettingsOf(StateHandler stateHandler) {
        stateHandler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> events.add(event));
        return stateHandler.getSettingsModel(SaveSettings.class);
    }

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
    }

    @Test
    public void thePhotoEditorSavesToTheChosenPlaceInTheChosenFormat() {
        SaveSettings saveSettings = saveSettingsOf(new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList()));
        assertTrue(saveSettings instanceof PhotoEditorSaveSettings);
        // A fresh photo editor is expected to save to a temporary output with the AUTO format.
        assertEquals(OutputType.TEMP, saveSettings.getOutputType());
        assertEquals(ExportFormat.AUTO, saveSettings.getExportFormat());

        Uri target = Uri.parse("file:///sdcard/out.png");
        // Setting a Uri switches the output type to USER_URI and dispatches OUTPUT_URI.
        saveSettings.setOutputToUri(target);
        assertEquals(OutputType.USER_URI, saveSettings.getOutputType());
        assertEquals(target, saveSettings.getOutputUri());
        assertTrue(events.contains(SaveSettings.Event.OUTPUT_URI));

        // With a null name the default pattern is "img_" plus a bracketed date, and the gallery
        // target clears the Uri set before.
        saveSettings.setOutputToGallery(Environment.DIRECTORY_DCIM, null);
        assertEquals(OutputType.GALLERY_URI, saveSettings.getOutputType());
        assertNull(saveSettings.getOutputUri());
        assertEquals("img_<yyyy_MM_dd_HH_mm_ss>", saveSettings.getOutputName());
        assertEquals(Environment.DIRECTORY_DCIM, saveSettings.getOutputFolder());

        PhotoEditorSaveSettings photo = (PhotoEditorSaveSettings) saveSettings;
        photo.setImageExportFormat(ExportFormat.IMAGE_PNG);
        assertEquals(ExportFormat.IMAGE_PNG, saveSettings.getExportFormat());
        assertEquals(".png", saveSettings.getExportFormat().getFileExtension());
        // Only the dispatch of JPEG_QUALITY is checked, not the stored value.
        photo.setJpegQuality(95);
        assertTrue(events.contains(SaveSettings.Event.JPEG_QUALITY));

        saveSettings.setOutputToTemp();
        assertEquals(OutputType.TEMP, saveSettings.getOutputType());
    }

    @Test
    public void theVideoEditorNamesGalleryVideosAndExportsMp4() {
        // The braces make an anonymous SettingsList subclass for the VESDK product; that handler
        // is expected to supply VideoEditorSaveSettings.
        SaveSettings saveSettings = saveSettingsOf(new StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK, new SettingsList(IMGLYProduct.VESDK) {
        }));
        assertTrue(saveSettings instanceof VideoEditorSaveSettings);
        saveSettings.setOutputToGallery(Environment.DIRECTORY_MOVIES, null);
        // Video gallery names use the "vid_" prefix with the same date pattern.
        assertEquals("vid_<yyyy_MM_dd_HH_mm_ss>", saveSettings.getOutputName());
        ((VideoEditorSaveSettings) saveSettings).setVideoExportFormat(VideoExportFormat.MP4);
        assertEquals(ExportFormat.VIDEO_MP4, saveSettings.getExportFormat());
    }

    @Test
    public void aFileNamePatternTakesTheDateInItsBrackets() {
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // getConvertFileName gives a function object, called with invoke. Each part in angle
        // brackets is replaced by the current date in that pattern: "<yyyy>" becomes the year,
        // both brackets in "<yyyy>_<yyyy>" are replaced, and a name without brackets comes back
        // unchanged.
        assertEquals("sample " + year + "-x", SaveSettings.getConvertFileName().invoke("sample <yyyy>-x"));
        assertEquals(year + "_" + year, SaveSettings.getConvertFileName().invoke("<yyyy>_<yyyy>"));
        assertEquals("plain", SaveSettings.getConvertFileName().invoke("plain"));
    }
}
