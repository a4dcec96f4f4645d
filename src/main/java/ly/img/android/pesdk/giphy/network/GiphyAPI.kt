package ly.img.android.pesdk.giphy.network

// Exposing a singleton retrofit
internal object GiphyAPI {
  /**
   * Built on first access, then the same instance is reused.
   */
  val retrofitApiService : GiphyEndpoints by lazy { ApiService.retrofit.create(GiphyEndpoints::class.java) }

  private var other: Pair<String, GiphyEndpoints>? = null

  /**
   * The service at [baseUrl] (see GiphySettings.baseUrl): the singleton for the default URL, else
   * one built over the same client and kept while the URL stays the same.
   */
  @Synchronized
  fun retrofitApiService(baseUrl: String): GiphyEndpoints = when (baseUrl) {
    ApiService.GIPHY_URL -> retrofitApiService
    other?.first -> other!!.second
    else -> ApiService.retrofit.newBuilder().baseUrl(baseUrl).build().create(GiphyEndpoints::class.java).also { other = baseUrl to it }
  }
}
