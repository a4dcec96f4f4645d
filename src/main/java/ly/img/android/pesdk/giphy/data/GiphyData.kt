package ly.img.android.pesdk.giphy.data

import com.google.gson.annotations.SerializedName

/**
 * One page of stickers as the search and trending endpoints answer it: the stickers and where the
 * page stands in the whole result.
 */
class GiphyData(
  val data: List<Sticker> = emptyList(),
  val pagination: Pagination = Pagination()
) {

  /**
   * Every parameter has a default, so a field missing from the JSON keeps its default.
   */
  class Sticker(
    val id: String = "",
    val images: Images = Images()
  )

  /**
   * The renditions used: a small one for the grid and the full one for the sticker layer.
   */
  class Images(
    @SerializedName("fixed_width_small") val preview: Image? = null,
    val original: Image? = null
  )

  class Image(val url: String? = null)

  /**
   * Offset 0, count 25 and a total of 60 leave more pages. Offset 50, count 10 and a total of 60
   * do not.
   */
  class Pagination(
    @SerializedName("total_count") val totalCount: Int = 0,
    val count: Int = 0,
    val offset: Int = 0
  ) {
    /** Whether stickers follow this page. */
    val hasMore: Boolean get() = offset + count < totalCount
  }
}
