package ly.img.android.serializer._3._0._0

/**
 * A temporary asset that its resolver creates again from the key/value data.
 */
class PESDKResolvableAsset {
  var identifier: String = ""
  var resolverId: String = ""
  var data: Array<PESDKResolvableAssetData> = arrayOf()

  /**
   * A repeated key keeps its last value, as associate does.
   */
  val dataAsMap: Map<String, String>
    get() = data.associate { it.key to it.value }
}
