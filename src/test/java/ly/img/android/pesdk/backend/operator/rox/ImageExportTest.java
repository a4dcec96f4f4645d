/*
 * Runs a complete headless image export under Robolectric and inspects the written file. export
 * builds a settings list for a source file, format and crop aspect, and applies the turn and flip
 * fields to TransformSettings. It starts loading by setting a preview size, then calls
 * prepareOutputHeadless and saveResult, pumping the main looper until a result Uri or EXPORT_DONE
 * arrives. The events and progress lists gather what the session reports, and the UniformGles
 * shadow, reset for every test, lets a test read back the uniform values the export set. Tests
 * decode the output with ImageIO and ExifInterface to check its size, its EXIF orientation and
 * copied tags, and how many progress reports arrived.
 */
package ly.img.android.pesdk.backend.operator.rox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.exif.Exify;
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.constant.ExportFormat;
import ly.img.android.pesdk.backend.model.state.EditorSaveState;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 2: an image exported headless through the export stack, as EditorSaveState.saveResult runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniformGles.class)
public class ImageExportTest {
    /**
     * The temporary folder and every file made in it are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    /**
     * Progress fractions in the order they were reported; with several chunks the last one is 1.
     */
    private final List<Float> progress = new ArrayList<>();
    /** The turn and flip of the transform tool for the export */
    private int turn;
    /**
     * False and 0 by default; a test sets them before calling export, which reads them when it
     * builds the session.
     */
    private boolean flip;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // Clears uniform values recorded by the previous test.
        UniformGles.reset();
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /** A 400 x 240 JPEG with the EXIF of the tagged test image, whose orientation turns it upright to 240 x 400. */
    private File source() throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Plain black pixels; the test needs only the size and the EXIF copied in next.
        ImageIO.write(new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB), "jpg", image);
        File file = folder.newFile("source.jpg");
        try (InputStream tagged = getClass().getResourceAsStream("/ly/img/android/exif/tagged.jpg");
             FileOutputStream out = new FileOutputStream(file)) {
            // Joins the new pixels with the EXIF of the tagged resource, so the Make and Model
            // later asserted on the output come from that resource.
            new ExifModeCopyAll().writeExif(tagged, new ByteArrayInputStream(image.toByteArray()), out, true);
        }
        return file;
    }

    /** Runs the export and waits for its result on the main thread. */
    private Uri export(File source, ExportFormat format, CropAspectAsset aspect, File output) throws Exception {
        PhotoEditorSettingsList settings = new PhotoEditorSettingsList();
        settings.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(source));
        PhotoEditorSaveSettings saveSettings = settings.getSettingsModel(PhotoEditorSaveSettings.class);
        saveSettings.setImageExportFormat(format);
        // With no output file, the save settings keep their own default target.
        if (output != null) {
            saveSettings.setOutputToUri(Uri.fromFile(output));
        }
        StateHandler stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), settings);
        stateHandler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> events.add(event));
        TransformSettings transform = stateHandler.getStateModel(TransformSettings.class);
        transform.setAspect(aspect);
        // Degrees, as in the 270 that one test sets.
        transform.setOrientationRotation(turn);
        transform.setHorizontalFlipped(flip);

        // The stage's size starts the source's loading; the export starts once it is loaded.
        stateHandler.getStateModel(EditorShowState.class).setPreviewSize(0, 0, 1000, 1000);
        waitFor(() -> events.contains(LoadState.Event.SOURCE_INFO));

        EditorSaveState saveState = stateHandler.getStateModel(EditorSaveState.class);
        // The null output URI is set after prepareOutputHeadless, so saveResult runs with no
        // target.
        saveState.prepareOutputHeadless();
        if (output == null) {
            // As when the gallery refuses an entry
            saveState.setOutputUri(null);
        }
        AtomicReference<Uri> result = new AtomicReference<>();
        // The result callback stores the Uri written to; progress::add records each reported
        // fraction.
        saveState.saveResult(RuntimeEnvironment.getApplication(), (handler, input, out) -> result.set(out), progress::add);
        // For a null output no Uri is expected, so EXPORT_DONE ends the wait instead and null is
        // returned.
        waitFor(() -> result.get() != null || (output == null && events.contains(EditorSaveState.Event.EXPORT_DONE)));
        return result.get();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // A 20 s wall-clock deadline; the assertion inside the loop fails the test once it passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Robolectric's main looper runs queued tasks only when idled, so callbacks posted to
            // it are delivered here; the sleep leaves time for background work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void aJpegIsWrittenInChunksWithTheCropSizeTheSourceExifAndProgress() throws Exception {
        File output = folder.newFile("out.jpg");
        Uri result = export(source(), ExportFormat.IMAGE_JPEG, CropAspectAsset.FREE_CROP, output);

        assertEquals(Uri.fromFile(output), result);
        BufferedImage image = ImageIO.read(output);
        // The EXIF orientation has been applied to the pixels, turning 400 x 240 upright to 240 x
        // 400.
        assertEquals(240, image.getWidth());
        assertEquals(400, image.getHeight());
        ExifInterface exif = new ExifInterface(output);
        // The written orientation is normal, so a viewer will not turn the already upright pixels
        // again.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("TestMake", exif.getAttribute(ExifInterface.TAG_MAKE));
        // At least 3 by 3 chunks, each one reported
        assertTrue(progress.toString(), progress.size() >= 9);
        // The last report is the finished export, 1 within 0.0001.
        assertEquals(1f, progress.get(progress.size() - 1), 0.0001f);
        assertTrue(events.contains(EditorSaveState.Event.EXPORT_DONE));
    }

    @Test
    public void aTallJpegWithChunksLoweredToTheTextureLimitWritesItsBottomRows() throws Exception {
        File source = folder.newFile("tall.jpg");
        // 4400 rows, tall enough to need several lines of chunks.
        ImageIO.write(new BufferedImage(100, 4400, BufferedImage.TYPE_INT_RGB), "jpg", source);
        File output = folder.newFile("tall-out.jpg");
        export(source, ExportFormat.IMAGE_JPEG, CropAspectAsset.FREE_CROP, output);

        // Chunks of 1408 rows, lowered from 1472 under the limit of 1448: four lines of them. A written
        // chunk holds the stand-in GPU's blank pixels, an unwritten row stays black.
        BufferedImage image = ImageIO.read(output);
        // Compares the green channel (bits 8 to 15) of the top and bottom rows, within 8 for JPEG
        // noise; equal values show the bottom rows were written like the top.
        assertEquals(image.getRGB(50, 0) >> 8 & 0xFF, image.getRGB(50, 4399) >> 8 & 0xFF, 8);
    }

    @Test
    public void aCropUnder64PixelsIsOneChunkWithTheFixedSize() throws Exception {
        File output = folder.newFile("small.jpg");
        // A fixed 48 x 32 crop, below 64 pixels on both sides.
        export(source(), ExportFormat.IMAGE_JPEG, new CropAspectAsset("small", 48, 32, true), output);

        BufferedImage image = ImageIO.read(output);
        assertEquals(48, image.getWidth());
        assertEquals(32, image.getHeight());
        ExifInterface exif = new ExifInterface(output);
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("TestModel", exif.getAttribute(ExifInterface.TAG_MODEL));
        // One chunk reports no progress of its own
        assertTrue(progress.toString(), progress.isEmpty());
    }

    @Test
    public void aPngTakesTheFixedSizeOfTheCrop() throws Exception {
        File output = folder.newFile("out.png");
        // The PNG takes the crop's fixed 300 x 200 size in place of the upright 240 x 400.
        export(source(), ExportFormat.IMAGE_PNG, new CropAspectAsset("wide", 300, 200, true), output);

        BufferedImage image = ImageIO.read(output);
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
    }

    @Test
    public void aQuarterTurnSavesTheCropWithItsSidesSwapped() throws Exception {
        TestLicence.grant(Feature.TRANSFORM);
        // As the transform tool's rotate option gives it
        turn = 270;
        File output = folder.newFile("turned.jpg");
        // A 270 degree turn swaps the upright 240 x 400 back to 400 x 240, and the export still
        // reports at least 9 chunks.
        export(source(), ExportFormat.IMAGE_JPEG, CropAspectAsset.FREE_CROP, output);

        BufferedImage image = ImageIO.read(output);
        assertEquals(400, image.getWidth());
        assertEquals(240, image.getHeight());
        ExifInterface exif = new ExifInterface(output);
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(progress.toString(), progress.size() >= 9);
    }

    @Test
    public void aFlipReachesTheTilesThatTheCropMaskDrawsOn() throws Exception {
        TestLicence.grant(Feature.TRANSFORM);
        // Mirrored horizontally before the circular crop mask is drawn.
        flip = true;
        File output = folder.newFile("flipped.png");
        // The 240 x 400 image's square crop, 0, 80 to 240, 320, masked by a circle
        export(source(), ExportFormat.IMAGE_PNG, new CropAspectAsset("circle", 1, 1, false, true, true), output);

        BufferedImage image = ImageIO.read(output);
        assertEquals(240, image.getWidth());
        assertEquals(240, image.getHeight());
        // The tile and the image in the mirrored pixels: left of 0, one tile pixel per image pixel
        assertArrayEquals(new float[]{-240f, 80f, 1f, 1f}, UniformGles.uniform("u_chunkWorldCords"), 0.001f);
        assertArrayEquals(new float[]{-240f, 0f, 0f, 400f}, UniformGles.uniform("u_imageRect"), 0.001f);
        // The square crop's centre is 120, 200 in the image; mirrored to the left of 0 it is -120,
        // 200.
        assertArrayEquals(new float[]{-120f, 200f}, UniformGles.uniform("u_startPosition"), 0.001f);
    }

    @Test
    public void aPngWithoutOutputUriWritesNothingAndStillFinishes() throws Exception {
        // No output file: nothing is written, yet EXPORT_DONE is still dispatched.
        export(source(), ExportFormat.IMAGE_PNG, CropAspectAsset.FREE_CROP, null);
        assertTrue(events.contains(EditorSaveState.Event.EXPORT_DONE));
    }
}
