/*
 * Provides fixed storage directory names as parcelable constants. Three take their names from
 * Android Environment constants, and DOCUMENTS uses a literal name. Each EnvironmentDir carries
 * only its name string: writeToParcel writes it and the Parcel constructor reads it back, so those
 * two must stay in step.
 */
package ly.img.android.pesdk.backend.model.constant;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Named standard storage directories that can be passed in a Parcel.
 */
@SuppressLint("unused")
public class Directory {

    public static final EnvironmentDir DCIM = new EnvironmentDir(Environment.DIRECTORY_DCIM);
    public static final EnvironmentDir DOWNLOADS = new EnvironmentDir(Environment.DIRECTORY_DOWNLOADS);
    public static final EnvironmentDir PICTURES = new EnvironmentDir(Environment.DIRECTORY_PICTURES);
    /**
     * Declared as the subclass type, but the shared CREATOR rebuilds every parceled instance as a
     * plain EnvironmentDir, so this type is lost after a Parcel round trip.
     */
    public static final EnvironmentDirApi19 DOCUMENTS = new EnvironmentDirApi19("Documents");

    public static class EnvironmentDirApi19 extends EnvironmentDir {
        EnvironmentDirApi19(String dir) {
            super(dir);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class EnvironmentDir implements Parcelable {
        public final String dir;

        EnvironmentDir(String dir) {
            this.dir = dir;
        }

        protected EnvironmentDir(Parcel in) {
            dir = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(dir);
        }

        /**
         * Unparceling yields a new object, never one of the static constants, so compare dir
         * strings rather than using == against DCIM and the others.
         */
        public static final Creator<EnvironmentDir> CREATOR = new Creator<EnvironmentDir>() {
            @Override
            public EnvironmentDir createFromParcel(Parcel in) {
                return new EnvironmentDir(in);
            }

            @Override
            public EnvironmentDir[] newArray(int size) {
                return new EnvironmentDir[size];
            }
        };
    }
}
