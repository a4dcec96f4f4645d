/*
 * Tests the ExifMode classes by writing the EXIF of a tagged JPEG resource into newly encoded
 * image data and reading the result back with AndroidX ExifInterface. export sets orientation 1 on
 * the mode, runs writeExif with the source and the image, and hands the output to exifOf. exifOf
 * writes the output to a temporary file and checks that the image width came through before
 * parsing the EXIF. The tests cover copying all tags with overrides and copying none from an image
 * that has EXIF of its own. They also cover a white list, a black list after a parcel round trip,
 * a header-only write followed by the raw scan data, and an output that fails.
 */
package ly.img.android.pesdk.backend.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import ly.img.android.pesdk.backend.exif.modes.ExifMode;
import ly.img.android.pesdk.backend.exif.modes.ExifModeBlackListCopy;
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll;
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyNothing;
import ly.img.android.pesdk.backend.exif.modes.ExifModeWhiteListCopy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the EXIF of an exported JPEG, as each ExifMode makes it from the source file's EXIF
 * (tagged.jpg: camera, time, exposure and GPS tags, orientation 6) and the new image data, with
 * the saver's orientation reset as an override.
 */
@RunWith(RobolectricTestRunner.class)
public class ExifModesTest {
    /**
     * Gives each test fresh files that are deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] source() throws IOException {
        // Each call reads the resource again, so every stream passed to writeExif starts from the
        // first byte.
        try (InputStream in = ExifModesTest.class.getResourceAsStream("/ly/img/android/exif/tagged.jpg")) {
            return in.readAllBytes();
        }
    }

    /** A new 40 x 20 JPEG without EXIF, as an encoder writes it. */
    private static byte[] newJpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black 40 x 20 RGB image; the width 40 is what exifOf later checks.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private ExifInterface export(ExifMode mode, byte[] image) throws IOException {
        // Orientation 1 is ORIENTATION_NORMAL, which each test asserts in the output.
        mode.setExifTagValue(Exify.TAG.ORIENTATION, (short) 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last argument is true here; the header-only test passes false and appends the image
        // data itself.
        mode.writeExif(new ByteArrayInputStream(source()), new ByteArrayInputStream(image), out, true);
        // The width is read from the input image, so exifOf can compare it with the output's.
        return exifOf(out.toByteArray(), ImageIO.read(new ByteArrayInputStream(image)).getWidth());
    }

    private ExifInterface exifOf(byte[] jpeg, int width) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        // The image data must have come through whole
        assertEquals(width, ImageIO.read(file).getWidth());
        return new ExifInterface(file);
    }

    @Test
    public void copyAllTakesEveryTagOfTheSourceAndTheOverridesWin() throws IOException {
        ExifModeCopyAll mode = new ExifModeCopyAll();
        // The source carries its own X resolution; the override must replace it, giving "300/1" in
        // the output.
        mode.setExifTagValue(Exify.TAG.X_RESOLUTION, new Rational(300, 1));
        ExifInterface exif = export(mode, newJpeg());

        assertEquals("TestMake", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("TestModel", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("200", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        assertEquals(0.008, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-9);
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // The latitude is stored as degrees, minutes and seconds, "52/1,31/1,0/1": 52 + 31/60 is
        // about 52.5167, hence the tolerance of 1e-3.
        assertEquals(52.5166, exif.getLatLong()[0], 1e-3);
        assertEquals("300/1", exif.getAttribute(ExifInterface.TAG_X_RESOLUTION));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void copyNothingReplacesTheImagesOwnExifByTheOverridesAlone() throws IOException {
        // The image data carry an EXIF of their own (the tagged file itself): it must not stay
        ExifInterface exif = export(new ExifModeCopyNothing(), source());

        assertNull(exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void whiteListCopiesOnlyTheListedTagsTheSourceHas() throws IOException {
        // LENS_MODEL is listed but expected absent, so a listed tag the source lacks is not
        // created; GPS_LONGITUDE is not listed and must not be copied.
        ExifInterface exif = export(new ExifModeWhiteListCopy(new HashSet<>(Arrays.asList(
                Exify.TAG.MAKE, Exify.TAG.GPS_LATITUDE, Exify.TAG.GPS_LATITUDE_REF, Exify.TAG.LENS_MODEL))), newJpeg());

        assertEquals("TestMake", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("52/1,31/1,0/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertNull(exif.getAttribute(ExifInterface.TAG_MODEL));
        assertNull(exif.getAttribute(ExifInterface.TAG_LENS_MODEL));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void blackListDropsTheListedTagsAlsoAfterTheModeWasParcelled() throws IOException {
        ExifModeBlackListCopy mode = new ExifModeBlackListCopy(new HashSet<>(Arrays.asList(
                Exify.TAG.MAKE, Exify.TAG.GPS_LATITUDE, Exify.TAG.GPS_LATITUDE_REF)));
        // The override is set before parcelling, so the round trip has to carry it along with the
        // black list.
        mode.setExifTagValue(Exify.TAG.SOFTWARE, "Editor");
        Parcel parcel = Parcel.obtain();
        mode.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 so that createFromParcel reads from the start of what was
        // written.
        parcel.setDataPosition(0);
        ExifInterface exif = export(ExifModeBlackListCopy.CREATOR.createFromParcel(parcel), newJpeg());

        assertNull(exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("TestModel", exif.getAttribute(ExifInterface.TAG_MODEL));
        // GPS tags that are not on the list, such as the longitude reference, are still copied.
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals("Editor", exif.getAttribute(ExifInterface.TAG_SOFTWARE));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    /**
     * The chunked JPEG export writes the encoder's header through the mode (only the header) and
     * then streams the image data into the same output.
     */
    @Test
    public void headerOnlyLeavesTheOutputOpenForTheImageDataThatFollow() throws IOException {
        byte[] image = newJpeg();
        // The offset splits the JPEG into the header segments before it and the entropy-coded scan
        // data after it.
        int scanData = startOfScanData(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExifModeCopyAll mode = new ExifModeCopyAll();
        mode.setExifTagValue(Exify.TAG.ORIENTATION, (short) 1);
        // Only the header bytes reach the mode; with false the output stays usable, and the scan
        // data are appended to it directly.
        mode.writeExif(new ByteArrayInputStream(source()), new ByteArrayInputStream(image, 0, scanData), out, false);
        out.write(image, scanData, image.length - scanData);
        ExifInterface exif = exifOf(out.toByteArray(), 40);

        assertEquals("TestModel", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test(expected = IOException.class)
    public void aDestinationThatCantBeWrittenFailsTheWrite() throws IOException {
        // Every write throws, so writeExif must pass the IOException on instead of finishing.
        java.io.OutputStream full = new java.io.OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        new ExifModeCopyAll().writeExif(new ByteArrayInputStream(source()), new ByteArrayInputStream(newJpeg()), full, true);
    }

    /** @return the offset of the first byte after the start-of-scan segment */
    private static int startOfScanData(byte[] jpeg) {
        // Starts after the 2-byte start-of-image marker. Each segment is a 2-byte marker followed
        // by a big-endian 16-bit length that counts the length bytes but not the marker, so a
        // segment at 2 with length 16 moves position to 20. The loop stops at marker 0xDA, and the
        // return value skips that segment's header as well.
        int position = 2;
        while ((jpeg[position + 1] & 0xFF) != 0xDA) {
            position += 2 + (((jpeg[position + 2] & 0xFF) << 8) | (jpeg[position + 3] & 0xFF));
        }
        return position + 2 + (((jpeg[position + 2] & 0xFF) << 8) | (jpeg[position + 3] & 0xFF));
    }
}
