package ly.img.android.sdk.config

/**
 * The URI of an asset's file.
 */
class AssetURI : URI()
