package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import ly.img.android.IMGLY
import ly.img.android.R

object BitmapFactoryUtils {
    /** The placeholder shown for a missing or broken image, null if it can't be decoded. */
    @JvmStatic
    fun missingOrBrokenIcon(): Bitmap? = BitmapFactory.decodeResource(IMGLY.appResource, R.drawable.imgly_broken_or_missing_file)
}
