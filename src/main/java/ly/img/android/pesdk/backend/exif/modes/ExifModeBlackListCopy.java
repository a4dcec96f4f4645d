package ly.img.android.pesdk.backend.exif.modes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import ly.img.android.pesdk.backend.exif.Exify;

/**
 * You can use this class to determine a {@link HashSet} of {@link Exify.TAG}s to prevent copy them
 * into the new file.
 */
public class ExifModeBlackListCopy extends ExifMode {
    public static final Parcelable.Creator<ExifModeBlackListCopy> CREATOR = new
            Parcelable.Creator<ExifModeBlackListCopy>() {
                @Override
                public ExifModeBlackListCopy createFromParcel(Parcel in) {
                    return new ExifModeBlackListCopy(in);
                }

                @Override
                public ExifModeBlackListCopy[] newArray(int size) {
                    return new ExifModeBlackListCopy[size];
                }
            };

    /**
     * Default empty set; the public constructor replaces it with the caller's set.
     */
    private HashSet<Exify.TAG> blackList = new HashSet<Exify.TAG>();

    /**
     * You can use this class to determine a {@link HashSet} of {@link Exify.TAG}s to prevent copy
     * them into the new file.
     *
     * @param blackListTags Tags should not be copied.
     */
    public ExifModeBlackListCopy(HashSet<Exify.TAG> blackListTags) {
        super();

        // The caller's set is kept as is, not copied, so later changes to it affect this mode. A
        // null set makes handleOldExifInfo throw.
        this.blackList = blackListTags;
    }

    @Override
    protected void handleOldExifInfo(Exify oldExifDataTarget, InputStream is) throws IOException {
        // Reads every tag from the original first; blacklisted tags are then removed from that
        // full copy.
        oldExifDataTarget.readExif(is, 63);

        for (Exify.TAG tag : blackList) {
            oldExifDataTarget.deleteTag(tag);
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's override map must be written first, because the parcel constructor reads it
        // before the blacklist.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(blackList);
    }

    protected ExifModeBlackListCopy(Parcel in) {
        super(in);
        //noinspection unchecked
        this.blackList = (HashSet<Exify.TAG>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
