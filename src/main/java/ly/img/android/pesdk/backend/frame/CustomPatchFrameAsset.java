/*
 * Holds the layout mode and the four side image groups of a patch frame, and carries them across
 * an Android Parcel. The parcel constructor must read fields in exactly the order writeToParcel
 * writes them: the mode's ordinal first, then top, left, right and bottom. The constructor and
 * CREATOR rebuild an equal asset from such a parcel. Any side may be null and survives the round
 * trip as null.
 */
package ly.img.android.pesdk.backend.frame;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A frame made of four sides, each a {@link FrameImageGroup} (any may be null), laid out by the
 * {@link FrameLayoutMode}.
 */
public class CustomPatchFrameAsset implements Parcelable {
    public final FrameLayoutMode layoutMode;
    public final FrameImageGroup topImageGroup;
    public final FrameImageGroup leftImageGroup;
    public final FrameImageGroup rightImageGroup;
    public final FrameImageGroup bottomImageGroup;

    public CustomPatchFrameAsset(FrameLayoutMode layoutMode, FrameImageGroup topImageGroup, FrameImageGroup leftImageGroup,
                                 FrameImageGroup rightImageGroup, FrameImageGroup bottomImageGroup) {
        this.layoutMode = layoutMode;
        this.topImageGroup = topImageGroup;
        this.leftImageGroup = leftImageGroup;
        this.rightImageGroup = rightImageGroup;
        this.bottomImageGroup = bottomImageGroup;
    }

    protected CustomPatchFrameAsset(Parcel in) {
        // The mode is stored as its enum ordinal, so reordering or inserting FrameLayoutMode
        // constants changes which mode an existing parcel decodes to. An ordinal outside the enum
        // throws ArrayIndexOutOfBoundsException.
        this.layoutMode = FrameLayoutMode.values()[in.readInt()];
        // Each side is read with FrameImageGroup's class loader, so the group class can be
        // resolved.
        this.topImageGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
        this.leftImageGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
        this.rightImageGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
        this.bottomImageGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layoutMode.ordinal());
        dest.writeParcelable(topImageGroup, flags);
        dest.writeParcelable(leftImageGroup, flags);
        dest.writeParcelable(rightImageGroup, flags);
        dest.writeParcelable(bottomImageGroup, flags);
    }

    @Override
    public int describeContents() {
        // Zero, because none of the written fields are file descriptors.
        return 0;
    }

    public static final Creator<CustomPatchFrameAsset> CREATOR = new Creator<CustomPatchFrameAsset>() {
        @Override
        public CustomPatchFrameAsset createFromParcel(Parcel source) {
            return new CustomPatchFrameAsset(source);
        }

        @Override
        public CustomPatchFrameAsset[] newArray(int size) {
            return new CustomPatchFrameAsset[size];
        }
    };
}
