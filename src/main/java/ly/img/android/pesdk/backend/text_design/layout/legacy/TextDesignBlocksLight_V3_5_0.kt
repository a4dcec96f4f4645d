/*
 * Pins the light blocks text design to its 3.5.0 behaviour: getLegacyVersion reports that version
 * and layoutRows replaces the parent's row building. Both constructors only pass through to the
 * parent, and CREATOR rebuilds an instance through the Parcel constructor.
 */
package ly.img.android.pesdk.backend.text_design.layout.legacy

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksLight
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

internal open class TextDesignBlocksLight_V3_5_0 : TextDesignBlocksLight {

  override fun getLegacyVersion() = SemVersion(3, 5, 0)

  constructor() : super()

  constructor(parcel: Parcel) : super(parcel)

  protected override fun layoutRows(
    lines: ArrayList<Words>,
    formHeight: Float
  ): List<TextDesignRow> {
    // Builds exactly one row per input line, in line order. Each row gets its own
    // TextDesignAttributes from fontForRow for that index and line, and layout() runs on it before
    // it is stored, so callers get rows that are already laid out. An empty lines list gives an
    // empty result.
    return List(lines.size) { index ->
      randomLayoutRow(
        lines[index],
        index,
        formHeight,
        TextDesignAttributes(fontForRow(index, lines[index]))
      ).apply { layout() }
    }
  }

  companion object {
    /**
     * JvmField exposes CREATOR as a static field so the Android parcel machinery can find it.
     */
    @JvmField
    @Suppress("UNUSED")
    val CREATOR = object : Parcelable.Creator<TextDesignBlocksLight_V3_5_0> {
      override fun createFromParcel(parcel: Parcel) = TextDesignBlocksLight_V3_5_0(parcel)

      override fun newArray(size: Int) = arrayOfNulls<TextDesignBlocksLight_V3_5_0?>(size)
    }

  }


}
