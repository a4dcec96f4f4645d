package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.AssetResolver

/**
 * Base class of all assets.
 * It adds identification and serialization/deserialization functionality to an Asset (instance).
 *
 * @see AbstractAsset#flagAsTemporary()
 * @see AbstractAsset#flagAsTemporary(AssetResolver)
 */
abstract class AbstractAsset : Parcelable {

    /**
     * Identifier of the parent asset, if any.
     */
    var parentId: String? = null

    /**
     * The id of the asset, without any legacy version suffix.
     *
     * @see #equals(Object o)
     */
    val idWithoutVersion: String

    /**
     * Property to save if a asset is a temporary Asset.
     *
     * This property is set by [flagAsTemporary].
     */
    var isTemporary = false
        private set

    /**
     * Optional AssetResolver that can be used to resolve this created Asset later.
     *
     * @see .flagAsTemporary
     * @see .isTemporary
     */
    var resolver: AssetResolver<*>? = null
        private set

    /**
     * Basic Asset object to identify and configure Content.
     *
     * @param id The id of the asset.
     * A reference to identify a asset by a string
     *
     * @see .getId
     */
    constructor(id: String) {
        this.idWithoutVersion = id
    }

    /**
     * {@inheritDoc}
     */
    override fun hashCode(): Int {
        // Hashing the unversioned id keeps hashCode consistent with equals, which also ignores the
        // legacy version suffix.
        return idWithoutVersion.hashCode()
    }

    /**
     * {@inheritDoc}
     *
     *
     * The runtime class is checked upon both objects.
     *  It's not possible to check if a object of class B derived from class A is equal to a object of class A,
     *  unless class type matches.
     *
     * @return true if two AbstractAsset Objects are equal
     */
    public override fun equals(other: Any?): Boolean {
        // Equality uses only idWithoutVersion, so two assets of the same class that differ only in
        // their legacy version compare equal, which matches hashCode.
        return if (this === other) true else if (other == null || javaClass != other.javaClass) false else idWithoutVersion == (other as AbstractAsset)
            .idWithoutVersion
    }

    /**
     * This method flags an AbstractAsset as temporary without a resolver and should only be used to generate
     * configs at runtime that are derived from other configs.
     *
     * @see [.flagAsTemporary]
     */
    protected fun flagAsTemporary() {
        flagAsTemporary(null)
    }

    /**
     * This method flags an AbstractAsset as temporary with a resolver and should only be used to generate
     * configs at runtime that are derived from other configs.
     */
    protected fun flagAsTemporary(resolver: AssetResolver<*>?) {
        // The resolver is set before the flag, and both stay private to this class, so only this
        // method can mark an asset temporary.
        this.resolver = resolver
        isTemporary = true
    }

    /**
     * Returns the Class Type of the Asset
     */
    abstract val configType: Class<out AbstractAsset?>

    /**
     * Returns the Id of the Asset.
     *
     * @return the id without version, followed by the legacy version suffix if a legacy version is set.
     */
    val id: String
        get() = getLegacyVersion()?.let { "$idWithoutVersion-v${it.major}_${it.minor}_${it.patch}" } ?: idWithoutVersion

    /**
     * Get the legacy [SemVersion] of the Asset
     */
    open fun getLegacyVersion(): SemVersion? {
        return null
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly; subclasses
     * append their own fields after these.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(parentId)
        dest.writeString(idWithoutVersion)
        dest.writeByte((if (isTemporary) 1 else 0).toByte())
        dest.writeParcelable(resolver, flags)
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; a non-null id is required, so a
     * parcel with a null id string throws here.
     */
    protected constructor(`in`: Parcel) {
        parentId = `in`.readString()
        idWithoutVersion = `in`.readString()!!
        // The flag travels as a single byte, and only the value 1 restores it as true.
        isTemporary = `in`.readByte().toInt() == 1
        resolver = `in`.readParcelable(AssetResolver::class.java.classLoader!!)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Asset that consists of several variants.
     */
    interface MultiAsset {

        /**
         * [AbstractAsset] holding a variant.
         */
        fun getVariantAsset(variant: Int): AbstractAsset

        /**
         * Number of variants.
         */
        val variantCount: Int
    }
}
