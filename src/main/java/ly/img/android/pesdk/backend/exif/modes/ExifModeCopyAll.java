package ly.img.android.pesdk.backend.exif.modes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

import ly.img.android.pesdk.backend.exif.Exify;

/**
 * This simple {@link ExifMode} provides a easy way to copy all exif tags from original image.
 */
public class ExifModeCopyAll extends ExifMode {
    public static final Parcelable.Creator<ExifModeCopyAll> CREATOR = new Parcelable.Creator<ExifModeCopyAll>() {
        @Override
        public ExifModeCopyAll createFromParcel(Parcel in) {
            return new ExifModeCopyAll(in);
        }

        @Override
        public ExifModeCopyAll[] newArray(int size) {
            return new ExifModeCopyAll[size];
        }
    };

    @Override
    protected void handleOldExifInfo(Exify oldExifDataTarget, InputStream is) throws IOException {
        // Copies every tag; overrides set on the mode are still applied afterwards by writeExif.
        oldExifDataTarget.readExif(is, 63);
    }

    /**
     * This simple {@link ExifMode} provides a easy way to copy all exif tags from original image.
     */
    public ExifModeCopyAll() {}

    protected ExifModeCopyAll(Parcel in) {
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
