package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.BlendMode

/**
 * Holds blend mode information.
 * The blend mode is serialized by its ordinal.
 */
open class BlendModeAsset : AbstractAsset {

    /**
     * Get the current used blend mode
     */
    val blendMode: BlendMode

    /**
     * Basic Blend Mode Asset implementation.
     * This Asset stores a BlendMode.
     *
     * @param id   A reference to identify a asset by a string.
     * @param mode the mode used by this asset
     */
    constructor(id: String, mode: BlendMode) : super(id) {
        this.blendMode = mode
    }

    /**
     * {@inheritDoc}
     *
     *
     * Blend mode assets are compared exclusively by their blend modes.
     *
     * @return true if given `Object` is of the same class and has the same blend mode
     */
    override fun equals(other: Any?): Boolean {
        // Unlike the base class, equality ignores the id: two assets of the same class with the
        // same blend mode are equal even if their ids differ.
        return if (this === other) true else if (other == null || javaClass != other.javaClass) false else blendMode == (other as BlendModeAsset)
            .blendMode
    }

    override fun hashCode(): Int {
        // Hashing the blend mode keeps hashCode consistent with this equals, which overrides the
        // id-based hash.
        return blendMode.hashCode()
    }

    /**
     * {@inheritDoc}
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The blend mode is written after the base fields, in the order the Parcel constructor
        // reads it back.
        dest.writeInt(blendMode.ordinal)
    }

    protected constructor(`in`: Parcel) : super(`in`) {
        val readInt = `in`.readInt()
        // -1 is read back as NORMAL; any other out-of-range ordinal throws an index exception. The
        // stored ordinals depend on the declaration order of BlendMode.
        blendMode = if (readInt == -1) BlendMode.NORMAL else BlendMode.values()[readInt]
    }

    override val configType: Class<out AbstractAsset>
        get() = BlendModeAsset::class.java

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BlendModeAsset> {
            override fun createFromParcel(source: Parcel): BlendModeAsset? {
                return BlendModeAsset(source)
            }

            override fun newArray(size: Int): Array<BlendModeAsset?> {
                return arrayOfNulls(size)
            }
        }
    }
}
