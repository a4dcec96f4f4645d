/*
 * Describes a background image drawn behind text, the font id to use with it, and insets given as
 * fractions of a width. writeToParcel stores the image, the font id and the insets in that order,
 * and the Parcel constructor reads them back in the same order, so the two must change together.
 * The companion holds four ready presets and CREATOR.
 */
package ly.img.android.pesdk.backend.text_design.model

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.kotlin_extension.KParcelable

data class TextDesignBanderole(
  internal val image: ImageSource,
  internal val fontId: String,
  private val relativeInsets: MultiRect
) : KParcelable {

  /**
   * The !! calls throw if the parcel lacks any of the three values. The insets come back as a
   * RectF and are passed to MultiRect.obtain.
   */
  constructor(p: Parcel) : this(
    p.readParcelable(ImageSource::class.java.classLoader)!!,
    p.readString()!!,
    MultiRect.obtain(p.readParcelable<RectF>(MultiRect::class.java.classLoader)!!)
  )

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(image, 0)
    dest.writeString(fontId)
    dest.writeParcelable(relativeInsets, 0)
  }

  /**
   * The stored insets are relative to a width. This converts them by passing width to scaleSize on
   * a MultiRect obtained from relativeInsets.
   */
  fun insets(width: Float): MultiRect {
    return MultiRect.obtain(relativeInsets).scaleSize(width)
  }

  companion object {
    @JvmField
    val small = TextDesignBanderole(
      image = ImageSource.create(R.drawable.imgly_text_design_asset_banderole_small),
      fontId = "imgly_font_campton_bold",
      relativeInsets = MultiRect.obtain().apply {
        top = 0.05f
        left = 0.2f
        bottom = 0.05f
        right = 0.2f
      }
    )

    @JvmField
    val rectangle = TextDesignBanderole(
      image = ImageSource.create(R.drawable.imgly_text_design_asset_black_background),
      fontId = "imgly_font_campton_bold",
      relativeInsets = MultiRect.obtain().apply {
        top = 0.05f
        left = 0.05f
        bottom = 0.05f
        right = 0.05f
      }
    )

    @JvmField
    val celebrate1 = TextDesignBanderole(
      image = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_01),
      fontId = "imgly_font_rasa_500",
      relativeInsets = MultiRect.obtain().apply {
        top = 0.05f
        left = 0.2f
        bottom = 0.05f
        right = 0.2f
      }
    )

    @JvmField
    val celebrate2 = TextDesignBanderole(
      image = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_02),
      fontId = "imgly_font_rasa_500",
      relativeInsets = MultiRect.obtain().apply {
        top = 0.05f
        left = 0.2f
        bottom = 0.05f
        right = 0.2f
      }
    )

    @Suppress("UNUSED")
    @JvmField
    val CREATOR = object : Parcelable.Creator<TextDesignBanderole> {
      override fun newArray(size: Int) = arrayOfNulls<TextDesignBanderole?>(size)
      override fun createFromParcel(source: Parcel) =
        TextDesignBanderole(source)
    }
  }
}
