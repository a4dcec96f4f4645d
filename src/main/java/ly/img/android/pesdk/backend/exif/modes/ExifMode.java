package ly.img.android.pesdk.backend.exif.modes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.exif.Exify;

/**
 * Base class of the Exif modes.
 */
public abstract class ExifMode implements Parcelable {
    private HashMap<Exify.TAG, Object> exifOverrideTags;

    /**
     * This is the call for the Editor to work with the given Exif Mode
     *
     * @param oldExifInputStream The Original exif here
     * @param orgInputStream     original image data stream
     * @param destOutputStream   your destination OutputStream
     * @param writeFullExif if true the full exif is written, otherwise only the exif header
     * @throws IOException if the old exif can't be read or the destination can't be written
     */
    public void writeExif(InputStream oldExifInputStream, InputStream orgInputStream,
                          OutputStream destOutputStream, boolean writeFullExif) throws IOException {

        // Starts empty, so a mode that reads nothing still gets the override tags written.
        Exify exifFromOld = new Exify();
        BufferedInputStream is = new BufferedInputStream(oldExifInputStream);
        // Marking with the largest limit lets the whole stream be rewound after the subclass
        // reads it, however far it read.
        is.mark(Integer.MAX_VALUE);
        handleOldExifInfo(exifFromOld, is);
        // Rewinds to the marked start; the rewound stream is not used again within this
        // method.
        is.reset();

        // Overrides go on after handleOldExifInfo, so they always win over tags read from the
        // old file.
        for (Map.Entry<Exify.TAG, Object> override : exifOverrideTags.entrySet()) {
            exifFromOld.setTagValue(override.getKey(), override.getValue());
        }

        if (writeFullExif) {
            exifFromOld.writeExif(orgInputStream, destOutputStream);
        } else {
            exifFromOld.writeExifHeader(orgInputStream, destOutputStream);
        }
    }

    /**
     * This is the specific method which you can edit the ExifData from the original image
     * with a given InputStream is can access the data.
     * The override tags are applied after this call, so they will not get destroyed by it.
     *
     * @param oldExifDataTarget Interpreter instance you want to edit
     * @param is                the inputStream you can read from
     * @throws IOException thrown your exception here
     */
    protected abstract void handleOldExifInfo(Exify oldExifDataTarget, InputStream is)
            throws IOException;

    /**
     * This method can set or overrides a Tag for the new file. This will overwrite tags from the
     * old file. You can set any tag from the {@link Exify.TAG TAG Enum} and any value for the tag
     * {@link Exify.TAG#getType()}.
     *
     * @param tag   any {@link Exify.TAG}
     * @param value if no ByteArray is specified, use primitive java objects
     *              see {@link Exify.TAG#getType()}
     */
    public void setExifTagValue(Exify.TAG tag, Object value) {
        // A later call for the same tag replaces the earlier value.
        exifOverrideTags.put(tag, value);
    }

    public ExifMode() {
        exifOverrideTags = new HashMap<Exify.TAG, Object>();
    }

    /**
     * Must read the same single serializable that writeToParcel writes, and read it first, because
     * subclasses read their own fields after it.
     */
    protected ExifMode(Parcel in) {
        //noinspection unchecked
        exifOverrideTags = (HashMap<Exify.TAG, Object>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(exifOverrideTags);
    }
}
