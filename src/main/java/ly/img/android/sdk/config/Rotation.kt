/*
 * Rotation snapping settings: enablement, threshold and the angles to snap to.
 */
package ly.img.android.sdk.config

class Rotation {
	var enabled: Boolean? = null
	var threshold: Float? = null
	var snapToAngles: FloatArray? = null
}
