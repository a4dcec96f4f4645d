package ly.img.android.sdk.config

/**
 * A built-in filter, named by its identifier.
 */
class FilterItem {
    /**
     * Carries no colours, so it can only refer to an existing filter.
     */
    var identifier: String? = null
    var name: String? = null
}
