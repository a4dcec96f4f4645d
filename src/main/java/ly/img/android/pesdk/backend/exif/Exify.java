/*
 * Keeps EXIF tags as text in memory and moves them between JPEG files. readExif fills the map from
 * an ExifInterface over the input stream, limited to the IFDs whose bits are set in its options.
 * getTag, setTag, setTagValue and deleteTag then read and change the map. Writing copies the
 * target JPEG segment by segment, drops its EXIF APP1 segments and puts one new segment right
 * after the start of image. That segment is made by letting ExifInterface save the tags into a
 * tiny temporary JPEG and cutting its APP1 segment out again.
 */
package ly.img.android.pesdk.backend.exif;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * The EXIF tags of a JPEG file: read them from one file ({@link #readExif(InputStream, int)}),
 * change them, and write them into another ({@link #writeExif(InputStream, OutputStream)}). The
 * EXIF data are read and encoded by the AndroidX ExifInterface; the values are kept in its text
 * form (rationals "numerator/denominator", lists comma separated).
 */
public class Exify {
    /** Options of {@link #readExif(InputStream, int)}: which IFDs to read. */
    public static final int IFD_0 = 1;
    /**
     * Each IFD option is its own bit, so options combine with |: IFD_0 | IFD_GPS is 9 and reads
     * the tags of both.
     */
    public static final int IFD_1 = 2;
    public static final int IFD_EXIF = 4;
    public static final int IFD_GPS = 8;
    public static final int IFD_INTEROPERABILITY = 16;

    /**
     * JPEG marker codes, the byte after 0xFF: the start of scan, where the image data begin, and
     * the APP1 segment that carries EXIF.
     */
    private static final int MARKER_SOS = 0xDA;
    private static final int MARKER_APP1 = 0xE1;
    /**
     * APP1 payloads that start with these six bytes are EXIF; other APP1 segments, such as XMP,
     * are kept when writing.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    /**
     * The EXIF tags, each with the IFD it belongs to and the type of its value (see
     * {@link #setTagValue(TAG, Object)}).
     */
    public enum TAG {
        /**
         * Each constant holds the ExifInterface attribute name used to read and write it, the IFD
         * bit that readExif tests, and the value type that getType reports.
         */
        IMAGE_WIDTH(ExifInterface.TAG_IMAGE_WIDTH, IFD_0, Long.class),
        IMAGE_LENGTH(ExifInterface.TAG_IMAGE_LENGTH, IFD_0, Long.class),
        BITS_PER_SAMPLE(ExifInterface.TAG_BITS_PER_SAMPLE, IFD_0, short[].class),
        COMPRESSION(ExifInterface.TAG_COMPRESSION, IFD_0, Short.class),
        PHOTOMETRIC_INTERPRETATION(ExifInterface.TAG_PHOTOMETRIC_INTERPRETATION, IFD_0, Short.class),
        IMAGE_DESCRIPTION(ExifInterface.TAG_IMAGE_DESCRIPTION, IFD_0, String.class),
        MAKE(ExifInterface.TAG_MAKE, IFD_0, String.class),
        MODEL(ExifInterface.TAG_MODEL, IFD_0, String.class),
        ORIENTATION(ExifInterface.TAG_ORIENTATION, IFD_0, Short.class),
        SAMPLES_PER_PIXEL(ExifInterface.TAG_SAMPLES_PER_PIXEL, IFD_0, Short.class),
        X_RESOLUTION(ExifInterface.TAG_X_RESOLUTION, IFD_0, Rational.class),
        Y_RESOLUTION(ExifInterface.TAG_Y_RESOLUTION, IFD_0, Rational.class),
        PLANAR_CONFIGURATION(ExifInterface.TAG_PLANAR_CONFIGURATION, IFD_0, Short.class),
        RESOLUTION_UNIT(ExifInterface.TAG_RESOLUTION_UNIT, IFD_0, Short.class),
        TRANSFER_FUNCTION(ExifInterface.TAG_TRANSFER_FUNCTION, IFD_0, short[].class),
        SOFTWARE(ExifInterface.TAG_SOFTWARE, IFD_0, String.class),
        DATE_TIME(ExifInterface.TAG_DATETIME, IFD_0, String.class),
        ARTIST(ExifInterface.TAG_ARTIST, IFD_0, String.class),
        WHITE_POINT(ExifInterface.TAG_WHITE_POINT, IFD_0, Rational[].class),
        PRIMARY_CHROMATICITIES(ExifInterface.TAG_PRIMARY_CHROMATICITIES, IFD_0, Rational[].class),
        Y_CB_CR_COEFFICIENTS(ExifInterface.TAG_Y_CB_CR_COEFFICIENTS, IFD_0, Rational[].class),
        Y_CB_CR_SUB_SAMPLING(ExifInterface.TAG_Y_CB_CR_SUB_SAMPLING, IFD_0, short[].class),
        Y_CB_CR_POSITIONING(ExifInterface.TAG_Y_CB_CR_POSITIONING, IFD_0, Short.class),
        REFERENCE_BLACK_WHITE(ExifInterface.TAG_REFERENCE_BLACK_WHITE, IFD_0, Rational[].class),
        COPYRIGHT(ExifInterface.TAG_COPYRIGHT, IFD_0, String.class),
        EXPOSURE_TIME(ExifInterface.TAG_EXPOSURE_TIME, IFD_EXIF, Rational.class),
        F_NUMBER(ExifInterface.TAG_F_NUMBER, IFD_EXIF, Rational.class),
        EXPOSURE_PROGRAM(ExifInterface.TAG_EXPOSURE_PROGRAM, IFD_EXIF, Short.class),
        SPECTRAL_SENSITIVITY(ExifInterface.TAG_SPECTRAL_SENSITIVITY, IFD_EXIF, String.class),
        ISO_SPEED_RATINGS(ExifInterface.TAG_ISO_SPEED_RATINGS, IFD_EXIF, short[].class),
        OECF(ExifInterface.TAG_OECF, IFD_EXIF, byte[].class),
        EXIF_VERSION(ExifInterface.TAG_EXIF_VERSION, IFD_EXIF, byte[].class),
        DATE_TIME_ORIGINAL(ExifInterface.TAG_DATETIME_ORIGINAL, IFD_EXIF, String.class),
        DATE_TIME_DIGITIZED(ExifInterface.TAG_DATETIME_DIGITIZED, IFD_EXIF, String.class),
        OFFSET_TIME(ExifInterface.TAG_OFFSET_TIME, IFD_EXIF, String.class),
        OFFSET_TIME_ORIGINAL(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, IFD_EXIF, String.class),
        OFFSET_TIME_DIGITIZED(ExifInterface.TAG_OFFSET_TIME_DIGITIZED, IFD_EXIF, String.class),
        COMPONENTS_CONFIGURATION(ExifInterface.TAG_COMPONENTS_CONFIGURATION, IFD_EXIF, byte[].class),
        COMPRESSED_BITS_PER_PIXEL(ExifInterface.TAG_COMPRESSED_BITS_PER_PIXEL, IFD_EXIF, Rational.class),
        SHUTTER_SPEED_VALUE(ExifInterface.TAG_SHUTTER_SPEED_VALUE, IFD_EXIF, Rational.class),
        APERTURE_VALUE(ExifInterface.TAG_APERTURE_VALUE, IFD_EXIF, Rational.class),
        BRIGHTNESS_VALUE(ExifInterface.TAG_BRIGHTNESS_VALUE, IFD_EXIF, Rational.class),
        EXPOSURE_BIAS_VALUE(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, IFD_EXIF, Rational.class),
        MAX_APERTURE_VALUE(ExifInterface.TAG_MAX_APERTURE_VALUE, IFD_EXIF, Rational.class),
        SUBJECT_DISTANCE(ExifInterface.TAG_SUBJECT_DISTANCE, IFD_EXIF, Rational.class),
        METERING_MODE(ExifInterface.TAG_METERING_MODE, IFD_EXIF, Short.class),
        LIGHT_SOURCE(ExifInterface.TAG_LIGHT_SOURCE, IFD_EXIF, Short.class),
        FLASH(ExifInterface.TAG_FLASH, IFD_EXIF, Short.class),
        FOCAL_LENGTH(ExifInterface.TAG_FOCAL_LENGTH, IFD_EXIF, Rational.class),
        SUBJECT_AREA(ExifInterface.TAG_SUBJECT_AREA, IFD_EXIF, short[].class),
        MAKER_NOTE(ExifInterface.TAG_MAKER_NOTE, IFD_EXIF, byte[].class),
        USER_COMMENT(ExifInterface.TAG_USER_COMMENT, IFD_EXIF, byte[].class),
        SUB_SEC_TIME(ExifInterface.TAG_SUBSEC_TIME, IFD_EXIF, String.class),
        SUB_SEC_TIME_ORIGINAL(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, IFD_EXIF, String.class),
        SUB_SEC_TIME_DIGITIZED(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, IFD_EXIF, String.class),
        FLASHPIX_VERSION(ExifInterface.TAG_FLASHPIX_VERSION, IFD_EXIF, byte[].class),
        COLOR_SPACE(ExifInterface.TAG_COLOR_SPACE, IFD_EXIF, Short.class),
        PIXEL_X_DIMENSION(ExifInterface.TAG_PIXEL_X_DIMENSION, IFD_EXIF, Long.class),
        PIXEL_Y_DIMENSION(ExifInterface.TAG_PIXEL_Y_DIMENSION, IFD_EXIF, Long.class),
        RELATED_SOUND_FILE(ExifInterface.TAG_RELATED_SOUND_FILE, IFD_EXIF, String.class),
        FLASH_ENERGY(ExifInterface.TAG_FLASH_ENERGY, IFD_EXIF, Rational.class),
        SPATIAL_FREQUENCY_RESPONSE(ExifInterface.TAG_SPATIAL_FREQUENCY_RESPONSE, IFD_EXIF, byte[].class),
        FOCAL_PLANE_X_RESOLUTION(ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION, IFD_EXIF, Rational.class),
        FOCAL_PLANE_Y_RESOLUTION(ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION, IFD_EXIF, Rational.class),
        FOCAL_PLANE_RESOLUTION_UNIT(ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT, IFD_EXIF, Short.class),
        SUBJECT_LOCATION(ExifInterface.TAG_SUBJECT_LOCATION, IFD_EXIF, short[].class),
        EXPOSURE_INDEX(ExifInterface.TAG_EXPOSURE_INDEX, IFD_EXIF, Rational.class),
        SENSING_METHOD(ExifInterface.TAG_SENSING_METHOD, IFD_EXIF, Short.class),
        FILE_SOURCE(ExifInterface.TAG_FILE_SOURCE, IFD_EXIF, byte[].class),
        SCENE_TYPE(ExifInterface.TAG_SCENE_TYPE, IFD_EXIF, byte[].class),
        CFA_PATTERN(ExifInterface.TAG_CFA_PATTERN, IFD_EXIF, byte[].class),
        CUSTOM_RENDERED(ExifInterface.TAG_CUSTOM_RENDERED, IFD_EXIF, Short.class),
        EXPOSURE_MODE(ExifInterface.TAG_EXPOSURE_MODE, IFD_EXIF, Short.class),
        WHITE_BALANCE(ExifInterface.TAG_WHITE_BALANCE, IFD_EXIF, Short.class),
        DIGITAL_ZOOM_RATIO(ExifInterface.TAG_DIGITAL_ZOOM_RATIO, IFD_EXIF, Rational.class),
        FOCAL_LENGTH_IN_35_MM_FILE(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, IFD_EXIF, Short.class),
        SCENE_CAPTURE_TYPE(ExifInterface.TAG_SCENE_CAPTURE_TYPE, IFD_EXIF, Short.class),
        GAIN_CONTROL(ExifInterface.TAG_GAIN_CONTROL, IFD_EXIF, Short.class),
        CONTRAST(ExifInterface.TAG_CONTRAST, IFD_EXIF, Short.class),
        SATURATION(ExifInterface.TAG_SATURATION, IFD_EXIF, Short.class),
        SHARPNESS(ExifInterface.TAG_SHARPNESS, IFD_EXIF, Short.class),
        DEVICE_SETTING_DESCRIPTION(ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION, IFD_EXIF, byte[].class),
        SUBJECT_DISTANCE_RANGE(ExifInterface.TAG_SUBJECT_DISTANCE_RANGE, IFD_EXIF, Short.class),
        IMAGE_UNIQUE_ID(ExifInterface.TAG_IMAGE_UNIQUE_ID, IFD_EXIF, String.class),
        CAMERA_OWNER_NAME(ExifInterface.TAG_CAMERA_OWNER_NAME, IFD_EXIF, String.class),
        BODY_SERIAL_NUMBER(ExifInterface.TAG_BODY_SERIAL_NUMBER, IFD_EXIF, String.class),
        LENS_SPECIFICATION(ExifInterface.TAG_LENS_SPECIFICATION, IFD_EXIF, Rational[].class),
        LENS_MAKE(ExifInterface.TAG_LENS_MAKE, IFD_EXIF, String.class),
        LENS_MODEL(ExifInterface.TAG_LENS_MODEL, IFD_EXIF, String.class),
        LENS_SERIAL_NUMBER(ExifInterface.TAG_LENS_SERIAL_NUMBER, IFD_EXIF, String.class),
        GPS_VERSION_ID(ExifInterface.TAG_GPS_VERSION_ID, IFD_GPS, byte[].class),
        GPS_LATITUDE_REF(ExifInterface.TAG_GPS_LATITUDE_REF, IFD_GPS, String.class),
        GPS_LATITUDE(ExifInterface.TAG_GPS_LATITUDE, IFD_GPS, Rational[].class),
        GPS_LONGITUDE_REF(ExifInterface.TAG_GPS_LONGITUDE_REF, IFD_GPS, String.class),
        GPS_LONGITUDE(ExifInterface.TAG_GPS_LONGITUDE, IFD_GPS, Rational[].class),
        GPS_ALTITUDE_REF(ExifInterface.TAG_GPS_ALTITUDE_REF, IFD_GPS, byte[].class),
        GPS_ALTITUDE(ExifInterface.TAG_GPS_ALTITUDE, IFD_GPS, Rational.class),
        GPS_TIME_STAMP(ExifInterface.TAG_GPS_TIMESTAMP, IFD_GPS, Rational[].class),
        GPS_SATELLITES(ExifInterface.TAG_GPS_SATELLITES, IFD_GPS, String.class),
        GPS_STATUS(ExifInterface.TAG_GPS_STATUS, IFD_GPS, String.class),
        GPS_MEASURE_MODE(ExifInterface.TAG_GPS_MEASURE_MODE, IFD_GPS, String.class),
        GPS_DOP(ExifInterface.TAG_GPS_DOP, IFD_GPS, Rational.class),
        GPS_SPEED_REF(ExifInterface.TAG_GPS_SPEED_REF, IFD_GPS, String.class),
        GPS_SPEED(ExifInterface.TAG_GPS_SPEED, IFD_GPS, Rational.class),
        GPS_TRACK_REF(ExifInterface.TAG_GPS_TRACK_REF, IFD_GPS, String.class),
        GPS_TRACK(ExifInterface.TAG_GPS_TRACK, IFD_GPS, Rational.class),
        GPS_IMG_DIRECTION_REF(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, IFD_GPS, String.class),
        GPS_IMG_DIRECTION(ExifInterface.TAG_GPS_IMG_DIRECTION, IFD_GPS, Rational.class),
        GPS_MAP_DATUM(ExifInterface.TAG_GPS_MAP_DATUM, IFD_GPS, String.class),
        GPS_DEST_LATITUDE_REF(ExifInterface.TAG_GPS_DEST_LATITUDE_REF, IFD_GPS, String.class),
        GPS_DEST_LATITUDE(ExifInterface.TAG_GPS_DEST_LATITUDE, IFD_GPS, Rational[].class),
        GPS_DEST_LONGITUDE_REF(ExifInterface.TAG_GPS_DEST_LONGITUDE_REF, IFD_GPS, String.class),
        GPS_DEST_LONGITUDE(ExifInterface.TAG_GPS_DEST_LONGITUDE, IFD_GPS, Rational[].class),
        GPS_DEST_BEARING_REF(ExifInterface.TAG_GPS_DEST_BEARING_REF, IFD_GPS, String.class),
        GPS_DEST_BEARING(ExifInterface.TAG_GPS_DEST_BEARING, IFD_GPS, Rational.class),
        GPS_DEST_DISTANCE_REF(ExifInterface.TAG_GPS_DEST_DISTANCE_REF, IFD_GPS, String.class),
        GPS_DEST_DISTANCE(ExifInterface.TAG_GPS_DEST_DISTANCE, IFD_GPS, Rational.class),
        GPS_PROCESSING_METHOD(ExifInterface.TAG_GPS_PROCESSING_METHOD, IFD_GPS, byte[].class),
        GPS_AREA_INFORMATION(ExifInterface.TAG_GPS_AREA_INFORMATION, IFD_GPS, byte[].class),
        GPS_DATE_STAMP(ExifInterface.TAG_GPS_DATESTAMP, IFD_GPS, String.class),
        GPS_DIFFERENTIAL(ExifInterface.TAG_GPS_DIFFERENTIAL, IFD_GPS, Short.class),
        INTEROPERABILITY_INDEX(ExifInterface.TAG_INTEROPERABILITY_INDEX, IFD_INTEROPERABILITY, String.class);

        /**
         * The ExifInterface attribute name, not the constant's name(); code in this file reaches
         * the field as tag.name.
         */
        private final String name;
        /**
         * One of the IFD bits, tested against the options of readExif.
         */
        private final int ifd;
        /**
         * Only reported by getType; setTagValue converts whatever value it is given without
         * looking at this.
         */
        private final Class<?> type;

        TAG(String name, int ifd, Class<?> type) {
            this.name = name;
            this.ifd = ifd;
            this.type = type;
        }

        /**
         * @return the type of the tag's value: String, Short, Long, {@link Rational}, byte[] or an
         * array of Short or Rational values
         */
        public Class<?> getType() {
            return type;
        }
    }

    /** A tag with its value, as {@link #getTag(TAG)} gives it and {@link #setTag(ExifTag)} takes it. */
    public static final class ExifTag {
        /**
         * The tag and its value in ExifInterface's text form, fixed at creation.
         */
        private final TAG tag;
        private final String value;

        /**
         * Package-private: callers outside get instances from getTag and hand them back to setTag.
         */
        ExifTag(TAG tag, String value) {
            this.tag = tag;
            this.value = value;
        }

        public TAG getTag() {
            return tag;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * At most one text value per tag; a missing key means the tag is unset. The EnumMap iterates
     * in declaration order, which is the order createExifSegment sets the attributes in.
     */
    private final EnumMap<TAG, String> values = new EnumMap<>(TAG.class);

    /**
     * Reads the tags of the given IFDs from a JPEG stream; tags already set keep their value
     * unless the stream has them too.
     *
     * @param options the IFDs to read, {@link #IFD_0} | {@link #IFD_EXIF} | ...
     */
    public void readExif(InputStream inputStream, int options) throws IOException {
        // ExifInterface parses the EXIF data of the stream here, before any tag is read.
        ExifInterface exif = new ExifInterface(inputStream);
        for (TAG tag : TAG.values()) {
            // For IMAGE_WIDTH (IFD_0, bit 1) and options 5 (IFD_0 | IFD_EXIF), 1 & 5 is 1, so the
            // tag is read; with options 8 it is skipped.
            if ((tag.ifd & options) != 0) {
                String value = exif.getAttribute(tag.name);
                // A tag missing from the stream keeps its earlier value, so several reads merge
                // into one set.
                if (value != null) {
                    values.put(tag, value);
                }
            }
        }
    }

    /** @return the tag with its value, or null if it is not set */
    public ExifTag getTag(TAG tag) {
        String value = values.get(tag);
        // A new ExifTag on every call; later changes to the map don't change it.
        return value == null ? null : new ExifTag(tag, value);
    }

    /** Sets the tag to its value; null sets nothing. */
    public void setTag(ExifTag tag) {
        if (tag != null) {
            // Replaces any existing value of the same tag.
            values.put(tag.tag, tag.value);
        }
    }

    /**
     * Removing a tag that isn't set does nothing.
     */
    public void deleteTag(TAG tag) {
        values.remove(tag);
    }

    /**
     * @param value a value of the tag's type ({@link TAG#getType()}); a String is taken as it is,
     *              numbers in any of Java's number types; null deletes the tag
     */
    public void setTagValue(TAG tag, Object value) {
        if (value == null) {
            values.remove(tag);
        } else if (value instanceof byte[]) {
            // ISO-8859-1 maps each byte to the char with the same code, 0 to 255, so every byte
            // value survives: {65, 66} gives "AB".
            values.put(tag, new String((byte[]) value, StandardCharsets.ISO_8859_1));
        } else if (value.getClass().isArray()) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    list.append(',');
                }
                list.append(Array.get(value, i));
            }
            values.put(tag, list.toString());
        } else {
            // Single values go through toString: a Short 1 and a Long 1 both give 1.
            values.put(tag, value.toString());
        }
    }

    /**
     * Writes the JPEG with these tags as its EXIF data, in place of any EXIF data it had.
     */
    public void writeExif(InputStream jpeg, OutputStream outputStream) throws IOException {
        // The same copy as writeExifHeader. The input stream is read to its end, and neither
        // stream is closed.
        writeWithExif(jpeg, outputStream);
    }

    /**
     * Writes the start of a JPEG file (its header, up to the image data that follow later) with
     * these tags as its EXIF data; the output stream stays open for the rest of the file.
     */
    public void writeExifHeader(InputStream jpegHeader, OutputStream outputStream) throws IOException {
        // Everything the stream holds is copied, so a header-only stream gives a header-only
        // output.
        writeWithExif(jpegHeader, outputStream);
    }

    /**
     * Copies the JPEG stream, putting this EXIF segment right after its start and leaving out the
     * EXIF segments it had; everything from the start of the image data on is copied as it is.
     */
    private void writeWithExif(InputStream jpeg, OutputStream outputStream) throws IOException {
        // DataInputStream gives the unsigned byte and short reads below, and throws EOFException
        // when the input ends early.
        DataInputStream in = new DataInputStream(jpeg);
        // The file must start with the start-of-image marker FF D8; otherwise nothing is written.
        if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != 0xD8) {
            throw new IOException("Not a JPEG stream");
        }
        // The start of image is written back at once, with the new EXIF segment right after it,
        // ahead of every kept segment.
        outputStream.write(0xFF);
        outputStream.write(0xD8);
        byte[] exifSegment = createExifSegment();
        // With no tags set there is no segment, so the output then has no EXIF at all, since the
        // old EXIF segments are still left out.
        if (exifSegment != null) {
            outputStream.write(exifSegment);
        }
        byte[] buffer = new byte[8192];
        // Each pass handles one marker segment: FF, the marker, two length bytes, then the
        // payload.
        while (true) {
            int first;
            try {
                // Input that ends between segments ends the copy normally; input that ends inside
                // a segment throws EOFException.
                first = in.readUnsignedByte();
            } catch (EOFException end) {
                return;
            }
            int marker = in.readUnsignedByte();
            // Stops at FF DA, at a first byte that isn't FF, at markers below C0, and at D0 to D9,
            // which have no length field. Both bytes are written, and the rest follows unchanged.
            if (first != 0xFF || marker == MARKER_SOS || marker < 0xC0 || (marker >= 0xD0 && marker <= 0xD9)) {
                // The image data or a marker without length: the rest is copied as it is
                outputStream.write(first);
                outputStream.write(marker);
                break;
            }
            // The length counts its own two bytes, so 16 means 14 payload bytes.
            int length = in.readUnsignedShort();
            byte[] payload = new byte[length - 2];
            in.readFully(payload);
            // An APP1 segment with the EXIF header is dropped, since the segment written after the
            // start of image replaces it; every other segment is written back byte for byte.
            if (!(marker == MARKER_APP1 && startsWith(payload, EXIF_HEADER))) {
                outputStream.write(0xFF);
                outputStream.write(marker);
                // The length is written back big-endian, as it was read: 16 gives 0x00 then 0x10.
                outputStream.write(length >> 8);
                outputStream.write(length & 0xFF);
                outputStream.write(payload);
            }
        }
        int read;
        // The image data and everything after them are copied in 8192-byte chunks until the input
        // ends.
        while ((read = in.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * True when data begins with every byte of prefix; writeWithExif uses it to tell EXIF APP1
     * segments from others.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        // Data shorter than the prefix can't hold it.
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the APP1 segment (marker, length and data) of these tags, encoded by ExifInterface
     * into an empty JPEG; null if no tag is set
     */
    private byte[] createExifSegment() throws IOException {
        // With nothing to write, no temporary file is made.
        if (values.isEmpty()) {
            return null;
        }
        // ExifInterface saves attributes only to a file or descriptor it was opened from, not to a
        // stream, so the tags go through a temporary file.
        File file = File.createTempFile("exify", ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A JPEG made of just the start-of-image and end-of-image markers, with no image
                // data, so the saved file holds little besides the EXIF segment.
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
            ExifInterface exif = new ExifInterface(file);
            for (Map.Entry<TAG, String> entry : values.entrySet()) {
                // Values go in as text; ExifInterface converts each one to its tag's EXIF format.
                exif.setAttribute(entry.getKey().name, entry.getValue());
            }
            // Rewrites the temporary file with the EXIF segment placed after its start of image.
            exif.saveAttributes();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
            }
            // The whole saved file is held in memory; it is small, having no image data.
            byte[] data = bytes.toByteArray();
            // After the start of image: the segments up to the end of image
            int position = 2;
            // Walks the segments while a marker and its length still fit in the data and the next
            // byte is FF.
            while (position + 4 <= data.length && (data[position] & 0xFF) == 0xFF) {
                int marker = data[position + 1] & 0xFF;
                // Reached the end of image without finding an APP1 segment.
                if (marker == 0xD9) {
                    break;
                }
                // A big-endian length that counts its own two bytes.
                int length = ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
                if (marker == MARKER_APP1) {
                    // Adds two for the FF E1 marker bytes: length 256 gives a 258-byte segment,
                    // from the marker through the payload.
                    byte[] segment = new byte[length + 2];
                    System.arraycopy(data, position, segment, 0, segment.length);
                    return segment;
                }
                // Skips the marker and the payload to reach the next segment.
                position += length + 2;
            }
            // No APP1 segment was found, so no EXIF is written.
            return null;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}
