/*
 * Each tile is optional and wrapped from an ImageSource. The middle tile's tiling mode and a
 * relativeScale travel with the tiles. Constructors create tiles only for non-null sources, and
 * setters replace one value at a time and return this for chaining. The fields are package-private
 * so the frame drawer can read them directly; it skips any null tile. The Parcel form writes the
 * mode, the three tiles and the scale in a fixed order that the Parcel constructor reads back.
 */
package ly.img.android.pesdk.backend.frame;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * One side of a frame, made of a start, a middle and an end image tile.
 */
public class FrameImageGroup implements Parcelable {
    /**
     * A null tile means that piece of the side is not painted.
     */
    ImageTile startImageTile, midImageTile, endImageTile;
    /**
     * Repeat is only the default; constructors that take a mode overwrite it, even with null.
     */
    FrameTileMode midImageMode = FrameTileMode.Repeat;
    /**
     * Constructors without a scale argument keep this 0.2 default.
     */
    float relativeScale = 0.2f;

    /**
     * With all tiles null, the drawer paints nothing for this side until setters add tiles.
     */
    public FrameImageGroup() {
        this.startImageTile = null;
        this.midImageTile = null;
        this.endImageTile = null;
    }

    /**
     * Only the middle tile is set; a null source leaves it null, and the scale stays 0.2.
     */
    public FrameImageGroup(ImageSource midImageSource, FrameTileMode midImageMode) {
        this.midImageMode = midImageMode;
        this.startImageTile = null;
        this.midImageTile = (midImageSource != null)
                ? new ImageTile(midImageSource)
                : null;
        this.endImageTile = null;
    }

    public FrameImageGroup(ImageSource midImageSource, FrameTileMode midImageMode, float relativeScale) {
        this.midImageMode = midImageMode;
        this.startImageTile = null;
        this.midImageTile = (midImageSource != null)
                ? new ImageTile(midImageSource)
                : null;
        this.endImageTile = null;
        this.relativeScale = relativeScale;
    }

    /**
     * Start, middle and end each get a tile only if their source is non-null; the scale stays 0.2.
     */
    public FrameImageGroup(ImageSource startImageSource, ImageSource midImageSource,
                           FrameTileMode midImageMode, ImageSource endImageSource) {
        this.midImageMode = midImageMode;
        this.startImageTile = (startImageSource != null)
                ? new ImageTile(startImageSource)
                : null;
        this.midImageTile = (midImageSource != null)
                ? new ImageTile(midImageSource)
                : null;
        this.endImageTile = (endImageSource != null)
                ? new ImageTile(endImageSource)
                : null;
    }

    public FrameImageGroup(ImageSource startImageSource, ImageSource midImageSource,
                           FrameTileMode midImageMode, ImageSource endImageSource,
                           float relativeScale) {
        this.midImageMode = midImageMode;
        this.startImageTile = (startImageSource != null)
                ? new ImageTile(startImageSource)
                : null;
        this.midImageTile = (midImageSource != null)
                ? new ImageTile(midImageSource)
                : null;
        this.endImageTile = (endImageSource != null)
                ? new ImageTile(endImageSource)
                : null;

        this.relativeScale = relativeScale;
    }

    public FrameImageGroup setMidImageMode(FrameTileMode midImageMode) {
        this.midImageMode = midImageMode;
        return this;
    }

    /**
     * Unlike the constructors, the setters wrap the given source without a null check.
     */
    public FrameImageGroup setMidImageTile(ImageSource path) {
        this.midImageTile = new ImageTile(path);
        return this;
    }

    public FrameImageGroup setStartImageTile(ImageSource path) {
        this.startImageTile = new ImageTile(path);
        return this;
    }

    public FrameImageGroup setEndImageTile(ImageSource path) {
        this.endImageTile = new ImageTile(path);
        return this;
    }

    public FrameImageGroup setRelativeScale(float relativeScale) {
        this.relativeScale = relativeScale;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mode is written as its ordinal, with -1 for null. Reordering FrameTileMode constants
        // changes what stored ordinals mean.
        dest.writeInt(this.midImageMode == null ? -1 : this.midImageMode.ordinal());
        // The order here (int, three tiles, float) must match the Parcel constructor exactly, or
        // fields are read into the wrong places.
        dest.writeParcelable(this.startImageTile, flags);
        dest.writeParcelable(this.midImageTile, flags);
        dest.writeParcelable(this.endImageTile, flags);
        dest.writeFloat(this.relativeScale);
    }

    protected FrameImageGroup(Parcel in) {
        int tmpMidImageMode = in.readInt();
        // -1 becomes null again; any other value indexes the enum's constants, so ordinal 0 gives
        // values()[0].
        this.midImageMode = tmpMidImageMode == -1
                ? null
                : FrameTileMode.values()[tmpMidImageMode];
        // ImageTile's class loader lets the Parcel find the tile class; a null tile written by
        // writeParcelable comes back as null.
        this.startImageTile = in.readParcelable(ImageTile.class.getClassLoader());
        this.midImageTile = in.readParcelable(ImageTile.class.getClassLoader());
        this.endImageTile = in.readParcelable(ImageTile.class.getClassLoader());
        this.relativeScale = in.readFloat();
    }

    public static final Parcelable.Creator<FrameImageGroup> CREATOR = new Parcelable.Creator<FrameImageGroup>() {
        @Override
        public FrameImageGroup createFromParcel(Parcel source) {
            return new FrameImageGroup(source);
        }

        @Override
        public FrameImageGroup[] newArray(int size) {
            return new FrameImageGroup[size];
        }
    };
}
