package ly.img.android.pesdk.linker

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.SemVersion

/**
 * The assets of one type, by id, in the order they were added.
 */
class ConfigMap<T : AbstractAsset>(val configType: Class<T>) : Iterable<T>, Parcelable {
    private val assets = LinkedHashMap<String, T>()

    /**
     * Adds the asset unless one with its id is there already.
     */
    fun add(asset: T): ConfigMap<T> {
        // putIfAbsent keeps the first asset for an id and drops later ones; addOrReplace
        // overwrites instead.
        synchronized(assets) { assets.putIfAbsent(asset.id, asset) }
        return this
    }

    fun addOrReplace(asset: T): ConfigMap<T> {
        synchronized(assets) { assets[asset.id] = asset }
        return this
    }

    operator fun get(id: String?): T? = synchronized(assets) { assets[id] }

    /**
     * Finds the asset for a state saved by the given version: of the assets with this id, the one
     * with the lowest legacy version not older than it, else the current one.
     */
    operator fun get(id: String?, version: SemVersion): T? = synchronized(assets) {
        // Matched on the id without version, so all versioned entries of one asset count.
        val matching = assets.values.filter { it.idWithoutVersion == id }
        // E.g. with legacy versions 1.0 and 2.0 plus a current entry: a state from 1.5 gets 2.0,
        // from 0.9 gets 1.0, and from 3.0 the current one. No match at all gives null.
        matching.filter { it.getLegacyVersion()?.let { legacy -> legacy >= version } == true }
            .minWithOrNull(compareBy { it.getLegacyVersion()!! })
            ?: matching.firstOrNull { it.getLegacyVersion() == null }
    }

    /**
     * Iterates a copy taken under the lock, so adds during iteration don't throw and aren't seen.
     */
    override fun iterator(): Iterator<T> = synchronized(assets) { ArrayList(assets.values) }.iterator()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(configType)
        // Copied under the lock so the count written matches the items written.
        val list = synchronized(assets) { ArrayList<Parcelable>(assets.values) }
        dest.writeInt(list.size)
        list.forEach { dest.writeParcelable(it, flags) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConfigMap<*>> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(source: Parcel): ConfigMap<*> {
                // The class written by writeSerializable in writeToParcel, read back in the same
                // order.
                val map = ConfigMap(source.readSerializable() as Class<AbstractAsset>)
                repeat(source.readInt()) {
                    // Null entries are skipped and duplicate ids keep the first, so the map can
                    // end up smaller than the count read.
                    source.readParcelable<AbstractAsset>(ConfigMap::class.java.classLoader)?.let { map.add(it) }
                }
                return map
            }

            override fun newArray(size: Int) = arrayOfNulls<ConfigMap<*>>(size)
        }
    }
}
