package ly.img.android.sdk.config

/**
 * The configuration loader checks the same range annotation as the settings file reader.
 */
typealias NumberRange = ly.img.android.serializer._3.type.NumberRange
