package ly.img.android.pesdk.backend.exif.modes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

import ly.img.android.pesdk.backend.exif.Exify;

/**
 * This simple {@link ExifMode} provides a easy way not to copy any exif tags from original image.
 */
public class ExifModeCopyNothing extends ExifMode {
    public static final Parcelable.Creator<ExifModeCopyNothing> CREATOR = new
            Parcelable.Creator<ExifModeCopyNothing>() {
                @Override
                public ExifModeCopyNothing createFromParcel(Parcel in) {
                    return new ExifModeCopyNothing(in);
                }

                @Override
                public ExifModeCopyNothing[] newArray(int size) {
                    return new ExifModeCopyNothing[size];
                }
            };

    /**
     * This simple {@link ExifMode} provides a easy way not to copy any exif tags from original
     * image.
     */
    public ExifModeCopyNothing() {}

    /**
     * Leaves the target empty, so only the override tags set on this mode reach the new file.
     */
    @Override
    protected void handleOldExifInfo(Exify oldExifDataTarget, InputStream is) throws IOException {
        // Nothing
    }

    /**
     * Only the parent's override map is restored; this mode has no own state.
     */
    protected ExifModeCopyNothing(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
