/*
 * Tests how LoadSettings and LoadState load a source: format and size detection, EXIF orientation,
 * broken sources, a second load that runs while the first result is still shown, and the preview
 * image size. Setting a source starts loading in the background. Every SOURCE_INFO event releases
 * a permit on sourceInfo and load waits for one permit, so each load call returns once its source
 * info has been dispatched. setUp gives the preview a size so the editor becomes ready, then
 * consumes the permit of the initial load of the unset source, which reports broken.
 */
package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.ImageFileFormat;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StateHandler stateHandler;
    private LoadState loadState;
    /**
     * Starts with no permits, so tryAcquire waits until a SOURCE_INFO event arrives.
     */
    private final Semaphore sourceInfo = new Semaphore(0);
    /**
     * A concurrent list, because events may be added from the background loader while the test
     * reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Copies a classpath resource into the temporary folder and returns its file Uri. The leading
     * slash resolves the path from the classpath root, and slashes become underscores so the path
     * stays one file name.
     */
    private Uri copy(String resource) throws IOException {
        File file = folder.newFile(resource.replace('/', '_'));
        try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file);
    }

    /** Sets the source as the app does and waits for the source info, loaded in the background. */
    private void load(Uri source) throws InterruptedException {
        stateHandler.getSettingsModel(LoadSettings.class).setSource(source);
        // The ten-second bound makes a load that never reports fail the assertion instead of
        // hanging the test.
        assertTrue(sourceInfo.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Before
    public void setUp() throws InterruptedException {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList());
        loadState = stateHandler.getStateModel(LoadState.class);
        stateHandler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> {
            events.add(event);
            if (event.equals(LoadState.Event.SOURCE_INFO)) sourceInfo.release();
        });
        // The preview gets its size: the editor is ready and loads the (missing) source.
        stateHandler.getStateModel(EditorShowState.class).setPreviewSize(0, 0, 400, 300);
        assertTrue(sourceInfo.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(loadState.isSourceBroken());
    }

    @Test
    public void pngAndJpegFilesLoadAsImagesWithTheirSize() throws Exception {
        load(copy("images/alpha.png"));
        assertEquals(LoadState.SourceType.IMAGE, loadState.getSourceType());
        assertEquals(ImageFileFormat.PNG, loadState.getImageSource().getImageFormat());
        assertEquals(new ImageSize(16, 16), loadState.getSourceSize());

        // Its EXIF orientation turns the stored 32x16 image upright.
        load(copy("images/orientation6.jpg"));
        assertEquals(LoadState.SourceType.IMAGE, loadState.getSourceType());
        assertEquals(ImageFileFormat.JPEG, loadState.getImageSource().getImageFormat());
        ImageSize size = loadState.getSourceSize();
        // getRealWidth is the stored width of 32, while getWidth and getHeight give the upright 16
        // by 32.
        assertEquals(32, size.getRealWidth());
        assertEquals(16, size.getWidth());
        assertEquals(32, size.getHeight());
        assertTrue(events.contains(LoadState.Event.IS_READY));
    }

    @Test
    public void anUnreadableFileIsReportedBrokenAndDropsThePreviousImage() throws Exception {
        load(copy("images/alpha.png"));
        File text = folder.newFile("notes.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        // Cleared so the broken check sees only the second load's events.
        events.clear();
        load(Uri.fromFile(text));
        // The broken load is expected to leave nothing of alpha.png: type BROKEN, no image source
        // and size ImageSize.ZERO.
        assertEquals(LoadState.SourceType.BROKEN, loadState.getSourceType());
        assertNull(loadState.getImageSource());
        assertEquals(ImageSize.ZERO, loadState.getSourceSize());
        assertTrue(events.contains(LoadState.Event.SOURCE_IS_BROKEN));

        // A file that does not exist is broken as well.
        load(Uri.fromFile(new File(folder.getRoot(), "missing.jpg")));
        assertTrue(loadState.isSourceBroken());
    }

    @Test
    public void aSecondLoadShowsTheFirstSourceUntilItHasReadTheSource() throws Exception {
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/images/alpha.png")) {
            png = in.readAllBytes();
        }
        // A content Uri served by Robolectric's content resolver shadow, so the test decides when
        // the stream opens.
        Uri uri = Uri.parse("content://loading.test/alpha.png");
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch letGo = new CountDownLatch(1);
        // Runs loadSourceInfo directly on a thread of its own, without setting the source again,
        // so the test can pause it mid-read.
        Thread second = new Thread(loadState::loadSourceInfo, "second load");
        // The second load's read waits as it opens the stream, until the test lets it go.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // Only the second thread blocks; the first load gets its stream at once.
            if (Thread.currentThread() == second) {
                reading.countDown();
                try {
                    letGo.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return new ByteArrayInputStream(png);
        });
        load(uri);
        ImageSource first = loadState.getImageSource();
        second.start();
        // While the second read is held, the state is expected to keep the first load's type and
        // the very same ImageSource object.
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        assertEquals(LoadState.SourceType.IMAGE, loadState.getSourceType());
        assertSame(first, loadState.getImageSource());
        letGo.countDown();
        // Waits at most ten seconds; the type is still IMAGE after the second load finishes.
        second.join(10000);
        assertEquals(LoadState.SourceType.IMAGE, loadState.getSourceType());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void thePreviewImageIsTheSourceOrItsFallbackAtThePreviewSizeInPixels() throws Exception {
        EditorLoadSettings loadSettings = stateHandler.getSettingsModel(EditorLoadSettings.class);
        android.graphics.Bitmap fallback = loadSettings.getPreviewImage();
        File file = folder.newFile("large.png");
        // Writes a 400 by 400 RGB PNG through ImageIO, much wider than the preview.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        load(Uri.fromFile(file));
        android.graphics.Bitmap preview = loadSettings.getPreviewImage();
        // 64 dp at density 2, for the fallback and the source alike
        assertEquals(128, fallback.getWidth());
        assertEquals(128, preview.getWidth());
    }
}
