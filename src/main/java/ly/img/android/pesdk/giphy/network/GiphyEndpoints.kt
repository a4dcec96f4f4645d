/*
 * Declares two suspend Retrofit calls for Giphy stickers, a term search and the trending feed,
 * each paged by offset and limit and decoded into GiphyData.
 */
package ly.img.android.pesdk.giphy.network

import ly.img.android.pesdk.giphy.data.GiphyData
import retrofit2.http.GET
import retrofit2.http.Query

interface GiphyEndpoints {

  /**
   * The path is relative, so it resolves under the base URL, which needs its trailing slash.
   */
  @GET("v1/stickers/search")
  suspend fun searchStickers(
    @Query("offset") offset: Int,
    @Query("limit") limit: Int,
    @Query("rating") rating: String?,
    @Query("lang") language: String?,
    @Query("api_key") apiKey: String,
    @Query("q") searchTerm: String
  ): GiphyData

  @GET("v1/stickers/trending")
  suspend fun getTrendingStickerFeed(
    @Query("offset") offset: Int,
    @Query("limit") limit: Int,
    @Query("rating") rating: String?,
    @Query("lang") language: String?,
    @Query("api_key") apiKey: String
  ): GiphyData

}
