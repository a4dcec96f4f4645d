package ly.img.android.pesdk.giphy.network

// Exposing a singleton retrofit
internal object GiphyAPI {
  /**
   * Built on first access, then the same instance is reused.
   */
  val retrofitApiService : GiphyEndpoints by lazy { ApiService.retrofit.create(GiphyEndpoints::class.java) }
}
