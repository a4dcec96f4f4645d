/*
 * Holds the UI's screen orientation setting as a parcelable ImglySettings state. The public mode
 * defaults to MANIFEST and raises ORIENTATION_MODE_CHANGE when changed. The internal, nullable
 * manifestValue raises no event. Each Mode carries an ActivityInfo orientation constant, and
 * CREATOR rebuilds instances from a Parcel through the parcel constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.content.pm.ActivityInfo
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class UIConfigScreenOrientation : ImglySettings {
    var mode: Mode by ImglySettings.ValueImp(
            Mode.MANIFEST,
            Mode::class.java,
            RevertStrategy.NONE,
            true,
            arrayOf(Event.ORIENTATION_MODE_CHANGE),
            null, null, null, null, null
    )

    /**
     * Int::class.javaObjectType is the boxed Integer class, which a nullable value with a null
     * default needs.
     */
    internal var manifestValue: Int? by ImglySettings.ValueImp(
            null,
            Int::class.javaObjectType,
            RevertStrategy.NONE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * A null parcel gives a default instance. CREATOR passes its source parcel here instead.
     */
    constructor(parcel: Parcel? = null) : super(parcel)

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Screen orientation modes, each mapped to its [ActivityInfo] orientation value.
     */
    enum class Mode constructor(val activityInfoId: Int) {
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
        LOCKED(ActivityInfo.SCREEN_ORIENTATION_LOCKED),
        /**
         * The default mode maps to SCREEN_ORIENTATION_UNSPECIFIED, not to a fixed orientation.
         */
        MANIFEST(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    /**
     * Events of [UIConfigScreenOrientation].
     */
    @ImglyEvents
    object Event {
        /**
         * Each event name is prefixed with this class name, giving
         * "UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE".
         */
        private const val CLASS = "UIConfigScreenOrientation"

        /**
         * Notify, that the [Mode] has changed.
         */
        const val ORIENTATION_MODE_CHANGE = "$CLASS.ORIENTATION_MODE_CHANGE"
    }

    companion object {
        /**
         * The [Parcelable.Creator] of [UIConfigScreenOrientation].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UIConfigScreenOrientation> = object : Parcelable.Creator<UIConfigScreenOrientation> {
            override fun createFromParcel(source: Parcel): UIConfigScreenOrientation = UIConfigScreenOrientation(source)
            override fun newArray(size: Int): Array<UIConfigScreenOrientation?> = arrayOfNulls(size)
        }
    }
}
