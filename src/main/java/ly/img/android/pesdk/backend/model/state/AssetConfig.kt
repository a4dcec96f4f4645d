package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import java.util.HashMap

import kotlin.reflect.KClass

import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap

/**
 * A Value container to hold ConfigMaps
 *
 * @see AbstractAsset
 * @see ConfigMap
 *
 * @constructor Create empty Asset config
 */
open class AssetConfig(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Container that will hold all [ConfigMap] s for the different [AbstractAsset] types.
     */
    private var assetMaps by ValueImp(
        HashMap<Class<out AbstractAsset>, ConfigMap<in AbstractAsset>>().apply {
            // This cast is needed because the HashMap value type is ConfigMap<in AbstractAsset>,
            // while the map built here is typed to CropAspectAsset.
            @Suppress("UNCHECKED_CAST")
            put(CropAspectAsset::class.java, ConfigMap<CropAspectAsset>(CropAspectAsset::class.java).apply {
                // These crop aspects are registered by default, so a new AssetConfig always starts
                // with a crop map holding free crop and the listed ratios.
                add(CropAspectAsset.FREE_CROP)
                add(CropAspectAsset("imgly_crop_1_1", 1, 1, isFixedAspect = false))
                add(CropAspectAsset("imgly_crop_16_9", 16, 9, isFixedAspect = false))
                add(CropAspectAsset("imgly_crop_9_16", 9, 16, isFixedAspect = false))
                add(CropAspectAsset("imgly_crop_4_3", 4, 3, isFixedAspect = false))
                add(CropAspectAsset("imgly_crop_3_4", 3, 4, isFixedAspect = false))
                add(CropAspectAsset("imgly_crop_3_2", 3, 2, isFixedAspect = false))
                add(CropAspectAsset("imgly_crop_2_3", 2, 3, isFixedAspect = false))
            } as ConfigMap<in AbstractAsset>)
            // The none frame is registered by default too, so that any frame list may name it.
            @Suppress("UNCHECKED_CAST")
            put(FrameAsset::class.java, ConfigMap<FrameAsset>(FrameAsset::class.java).add(FrameAsset.NONE_FRAME) as ConfigMap<in AbstractAsset>)
        }, revertStrategy = RevertStrategy.NONE, aResetCanceled = true
    )

    /**
     * Internal method to get or create the registered ConfigMap for a specific [AbstractAsset] type.
     *
     * @param T
     * @param type The [Class] of the asset, also called configType
     * @return the [ConfigMap] reference that contains for the asset type. If there is no ConfigMap registered for
     *      the asset type it will create one.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : AbstractAsset> internalGetAssetMap(type: Class<T>): ConfigMap<T> {
        // A missing type gets an empty ConfigMap stored in assetMaps. The next lookup then returns
        // that same instance instead of creating another.
        var registeredMap = assetMaps[type]
        if (registeredMap == null) {
            registeredMap = ConfigMap<T>(type) as ConfigMap<in AbstractAsset>
            assetMaps[type] = registeredMap
        }
        return registeredMap as ConfigMap<T>
    }

    private var resolver by ValueImp(HashMap<String, AssetResolver<*>>(), revertStrategy = RevertStrategy.NONE, aResetCanceled = true)

    /**
     * Add an [AbstractAsset] to the list of available asset.
     *
     * @param isReplaceEnabled true if the asset can replase assets with the same id. default is false
     */
    @JvmOverloads
    fun addAsset(isReplaceEnabled: Boolean = false, vararg configs: AbstractAsset) {
        var map: ConfigMap<AbstractAsset>? = null
        for (asset in configs) {
            // Reuse the previous map as long as consecutive assets share the same config type.
            @Suppress("UNCHECKED_CAST")
            val listConfigType = asset.configType as Class<AbstractAsset>
            // When consecutive assets share a config type, the map lookup is skipped. Mixed types
            // are still handled because the map is fetched again whenever the type changes.
            if (map == null || (listConfigType != map.configType)) {
                map = internalGetAssetMap(listConfigType)
            }
            // Without replace enabled, add is used. Its behaviour for an id that already exists is
            // decided by ConfigMap.
            if (isReplaceEnabled) {
                map?.addOrReplace(asset)
            } else {
                map?.add(asset)
            }
        }
    }

    /**
     * Get an asset by its assetId.
     *
     * @param T
     * @param type The [Class] of the asset, also called configType
     * @param assetId The id of the asset.
     * @return the asset or null
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : AbstractAsset> getAssetById(type: Class<T>, assetId: String?): T? {
        // Unlike getAssetMap, this lookup never registers a map. An unknown type returns null and
        // leaves assetMaps unchanged.
        val registeredMap = assetMaps[type] ?: return null
        // The unchecked cast relies on assets being stored under their own configType.
        return registeredMap.get(assetId) as T?
    }

    /**
     * Get an asset by its assetId.
     *
     * @param T
     * @param type The [KClass] of the asset, also called configType
     * @param assetId The id of the asset.
     * @return the asset or null
     */
    fun <T : AbstractAsset> getAssetById(type: KClass<T>, assetId: String?): T? {
        return getAssetById(type.java, assetId)
    }

    /**
     * Get the map of assets filtered by the asset type.
     *
     * @param T
     * @param type The [Class] of the asset, also called configType
     * @return The map of asset.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : AbstractAsset> getAssetMap(type: Class<T>): ConfigMap<T> {
        // Calling this creates and registers an empty map as a side effect when the type has none
        // yet.
        return internalGetAssetMap(type)
    }

    /**
     * Get the map of assets filtered by the asset type.
     *
     * @param T
     * @param type The [KClass] of the asset, also called configType
     * @return The map of asset.
     */
    fun <T : AbstractAsset> getAssetMap(type: KClass<T>): ConfigMap<T> {
        return getAssetMap(type.java)
    }

    /**
     * Get a resolver by its id.
     *
     * @param id id of the resolver
     * @return the resolver or null
     */
    fun getResolver(id: String, data: Map<String, String>): AssetResolver<*>? {
        // The stored resolver acts as a prototype. Every call asks it for a fresh resolver built
        // from the given data.
        val resolver = this.resolver[id]
        // Returns null when no resolver is registered under the id.
        return resolver?.createNewResolver(data)
    }

    /**
     * Add a resolver for unknown assets required by a state, but not known locally by this
     * device. The Resolver will create assets that are known by the state.
     *
     * @param assetResolver The new resolver
     */
    fun registerResolver(assetResolver: AssetResolver<*>) {
        // Registering a second resolver with the same resolverId replaces the earlier one.
        this.resolver[assetResolver.resolverId] = assetResolver
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : AbstractAsset> requireAssetById(type: Class<T>, id: String): T {
        // Behaves like getAssetById but throws when the type or the id is unknown, so callers
        // never receive null.
        return getAssetById(type, id)
            ?: throw RuntimeException("No asset found with ID \"$id\" and type \"$type\"")
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Always reports no changes and no non-default values, whatever assets or resolvers have been
     * added.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun hasNonDefaults(): Boolean {
        return false
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetConfig> {
            override fun createFromParcel(parcel: Parcel): AssetConfig {
                return AssetConfig(parcel)
            }

            override fun newArray(size: Int): Array<AssetConfig?> {
                return arrayOfNulls(size)
            }
        }

    }
}
