package ly.img.android.pesdk.backend.model

import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface

/**
 * Made by the app: creates assets that a loaded state needs but this device does not know.
 */
interface AssetResolver<T : AbstractAsset> : Parcelable {
    val resolverId: String

    /** What the resolver needs to create its asset again. */
    val data: Map<String, String>

    /**
     * Builds a resolver of the same kind from a data map, so a resolver can be made again from
     * what another's data held.
     */
    fun createNewResolver(data: Map<String, String>): AssetResolver<T>

    /** @return the asset of the identifier, made again from [data]; null if it can't be */
    fun createAsset(identifier: String, settingsList: SettingsHolderInterface): T?
}
