package ly.img.android.pesdk.kotlin_extension

import android.media.MediaFormat

/**
 * @return the format's integer for the key, or [default] if the format has none
 */
operator fun MediaFormat.get(key: String, default: Int): Int = if (containsKey(key)) getInteger(key) else default
