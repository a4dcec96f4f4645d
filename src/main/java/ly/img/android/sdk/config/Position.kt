/*
 * Snapping settings for moving an element; snap edge values start as NaN, the other fields as
 * null.
 */
package ly.img.android.sdk.config

class Position {
	var enabled: Boolean? = null
	var threshold: Float? = null
	var snapToLeft: Float? = Float.NaN
	var snapToRight: Float? = Float.NaN
	var snapToTop: Float? = Float.NaN
	var snapToBottom: Float? = Float.NaN
	var snapToHorizontalCenter: Boolean? = null
	var snapToVerticalCenter: Boolean? = null
}
