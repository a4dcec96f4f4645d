package ly.img.android.serializer._3.type

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A point in time, read from and written as an ISO 8601 UTC string; a new one holds the current time.
 */
@WriteAsString
class IMGLYJsonDate(val date: Date = Date()) {
  override fun equals(other: Any?) = other is IMGLYJsonDate && other.date == date

  override fun hashCode() = date.hashCode()

  override fun toString(): String = format().format(date)

  companion object {
    // A new formatter is made for each call because SimpleDateFormat is not thread-safe. The zone
    // is fixed to UTC to match the literal Z.
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @JvmStatic
    fun parse(value: String) = IMGLYJsonDate(format().parse(value)!!)
  }
}
