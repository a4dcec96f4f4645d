package ly.img.android.pesdk.backend.exif.modes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import ly.img.android.pesdk.backend.exif.Exify;

/**
 * You can use this class to determine a {@link HashSet} of {@link Exify.TAG}s to copy them into the
 * new file.
 */
public class ExifModeWhiteListCopy extends ExifMode {
    public static final Parcelable.Creator<ExifModeWhiteListCopy> CREATOR = new
            Parcelable.Creator<ExifModeWhiteListCopy>() {
                @Override
                public ExifModeWhiteListCopy createFromParcel(Parcel in) {
                    return new ExifModeWhiteListCopy(in);
                }

                @Override
                public ExifModeWhiteListCopy[] newArray(int size) {
                    return new ExifModeWhiteListCopy[size];
                }
            };

    private HashSet<Exify.TAG> whiteList;

    /**
     * You can use this class to determine a {@link HashSet} of {@link Exify.TAG}s to copy them into
     * the new file.
     *
     * @param whiteListTags Tags should be copied.
     */
    public ExifModeWhiteListCopy(HashSet<Exify.TAG> whiteListTags) {
        super();

        this.whiteList = new HashSet<Exify.TAG>();
        // The caller's set is stored directly, so the empty set made above is discarded and later
        // changes by the caller show through.
        this.whiteList = whiteListTags;
    }

    @Override
    protected void handleOldExifInfo(Exify oldExifDataTarget, InputStream is) throws IOException {
        // Reads into a separate instance so that only the listed tags reach the target.
        Exify sourceList = new Exify();
        sourceList.readExif(is, 63);

        // Copy only the listed tags
        for (Exify.TAG tag : whiteList) {
            // getTag may give null for a tag the source lacks; what setTag does with that is up to
            // Exify.
            oldExifDataTarget.setTag(sourceList.getTag(tag));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the parcel constructor: override map first, then the whitelist.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(whiteList);
    }

    protected ExifModeWhiteListCopy(Parcel in) {
        super(in);
        this.whiteList = new HashSet<Exify.TAG>();
        //noinspection unchecked
        this.whiteList = (HashSet<Exify.TAG>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
