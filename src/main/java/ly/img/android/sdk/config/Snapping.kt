package ly.img.android.sdk.config

/**
 * Snapping of sprites while they are rotated and moved.
 */
class Snapping {
    var rotation: Rotation? = null
    var position: Position? = null
}
