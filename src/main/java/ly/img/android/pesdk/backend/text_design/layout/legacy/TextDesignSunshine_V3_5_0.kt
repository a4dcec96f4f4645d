/*
 * Fixes the sunshine text design to its 3.5.0 geometry and reports that version. The init block
 * overwrites the parent's relative insets and form height, and CREATOR rebuilds instances from a
 * parcel.
 */
package ly.img.android.pesdk.backend.text_design.layout.legacy

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine

internal open class TextDesignSunshine_V3_5_0 : TextDesignSunshine {

  override fun getLegacyVersion() = SemVersion(3, 5, 0)

  constructor() : super()

  constructor(parcel: Parcel) : super(parcel)

  /**
   * In Kotlin this block runs after the super call of both constructors, so an instance restored
   * from a parcel also ends up with these values: horizontal insets of 0.3 on each side and no
   * vertical inset.
   */
  init {
    relativeInsets.top = 0f
    relativeInsets.left = 0.3f
    relativeInsets.bottom = 0f
    relativeInsets.right = 0.3f
    relativeFormHeight = RELATIVE_FORM_HEIGHT
  }

  companion object {
    private const val RELATIVE_FORM_HEIGHT = 0.025f

    @JvmField
    @Suppress("UNUSED")
    val CREATOR = object : Parcelable.Creator<TextDesignSunshine_V3_5_0> {
      override fun newArray(size: Int): Array<TextDesignSunshine_V3_5_0?> {
        return arrayOfNulls(size)
      }

      override fun createFromParcel(parcel: Parcel): TextDesignSunshine_V3_5_0 {
        return TextDesignSunshine_V3_5_0(parcel)
      }

    }
  }
}
