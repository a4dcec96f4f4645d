package ly.img.android.serializer._3._0._0

/**
 * One key/value entry of PESDKResolvableAsset.data. The same key may appear more than once in the
 * array.
 */
data class PESDKResolvableAssetData(var key: String = "", var value: String = "")
