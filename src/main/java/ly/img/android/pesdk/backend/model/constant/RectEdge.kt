package ly.img.android.pesdk.backend.model.constant

/**
 * A corner of a rectangle.
 */
enum class RectEdge {
    /**
     * Corners run top row first, and left before right within each row.
     */
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
