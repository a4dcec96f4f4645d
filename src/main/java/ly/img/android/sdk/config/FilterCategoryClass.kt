package ly.img.android.sdk.config

/**
 * A filter category and the filters it lists.
 */
class FilterCategoryClass {
    /**
     * FilterClass reads only the items; the identifier, name and thumbnail are not applied there.
     */
    var identifier: String? = null
    var name: String? = null
    var thumbnailURI: URI? = null
    var items: Array<DuoToneFilter>? = null
}
