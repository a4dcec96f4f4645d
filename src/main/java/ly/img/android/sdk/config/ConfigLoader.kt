/*
 * Builds a Configuration object tree by reflection from a nested map of numbers, booleans,
 * strings, lists and maps. readFrom hands the map to the cached ObjectReader for Configuration,
 * which creates the instance through its no-argument constructor and routes each key to a setter,
 * a parseRaw method or a public field found on the class. Values that are not scalars recurse
 * through readObject into arrays, enums or further readers, and readers for classes outside
 * supportClasses are created and cached in the shared reader map on first use. Numbers are
 * converted to the parameter type and rejected on precision loss or outside a NumberRange
 * annotation. parseUri separately resolves asset strings to Uris.
 */
package ly.img.android.sdk.config

import android.net.Uri
import android.util.Log

import androidx.annotation.RestrictTo

import java.io.IOException
import java.util.Locale

import kotlin.math.abs

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder

/**
 * Holds one ObjectReader per configuration class in a shared map, filled when the object is first
 * accessed; each reader scans its class's methods and fields as it is constructed.
 */
@Suppress("SpreadOperator")
@PublishedApi
internal object ConfigLoader {

    /**
     * Classes whose readers are built up front; readFrom relies on Configuration being here
     * because it looks its reader up with !!, while other classes reached through setters get a
     * reader lazily in readObject.
     */
    private val supportClasses = arrayListOf(
        Adjustment::class,
        AdjustmentTool::class,
        AssetURI::class,
        BlendMode::class,
        Brush::class,
        BrushAction::class,
        BrushCanvasAction::class,
        CanvasAction::class,
        Color::class,
        ColorPalette::class,
        Configuration::class,
        CropRatio::class,
        Custom::class,
        DuoToneFilter::class,
        ExistingFilterCategory::class,
        FilterItem::class,
        ExistingItem::class,
        ExistingStickerCategory::class,
        ExistingStickerCategoryItem::class,
        ExistingTheme::class,
        Export::class,
        FilterCategory::class,
        FilterCategoryClass::class,
        FilterClass::class,
        Focus::class,
        FocusTool::class,
        Font::class,
        FontElement::class,
        ForceTrimMode::class,
        Frame::class,
        FrameAction::class,
        FrameClass::class,
        FrameImageGroup::class,
        FrameItem::class,
        FrameLayoutMode::class,
        FrameTileMode::class,
        StickerCategoryProvider::class,
        Image::class,
        ImageExportType::class,
        ImageFormat::class,
        ImageGroups::class,
        MainCanvasAction::class,
        NamedItem::class,
        Overlay::class,
        OverlayClass::class,
        OverlayItem::class,
        Position::class,
        Rotation::class,
        Serialization::class,
        SerializationExportType::class,
        Snapping::class,
        Sticker::class,
        StickerAction::class,
        StickerCanvasAction::class,
        StickerCategoryClass::class,
        StickerClass::class,
        Text::class,
        TextAction::class,
        Textdesign::class,
        TextdesignCanvasAction::class,
        Theme::class,
        TintMode::class,
        Tool::class,
        Transform::class,
        TrimClass::class,
        UniqueItem::class,
        URI::class,
        Video::class,
        VideoCodec::class,
        VideoFormat::class,
        CompositionClass::class,
        VideoClip::class,
        WatermarkClass::class,
        WatermarkAlignment::class
    )

    /**
     * A value containing "://" is taken as a complete URI; anything else is tried as an app
     * resource name before falling back to a plain parse.
     */
    @PublishedApi
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    internal fun parseUri(value: String): Uri {
        return if (value.contains("://")) {
            Uri.parse(value)
        } else {
            val appContext = IMGLY.appContext
            val resources = appContext.resources

            // getIdentifier returns 0 when nothing matches, so each later lookup runs only if the
            // earlier ones failed: drawable first, then raw, then no default type, where the name
            // must carry its own type.
            var identifier = resources.getIdentifier(value, "drawable", appContext.packageName)
            if (identifier == 0) {
                identifier = resources.getIdentifier(value, "raw", appContext.packageName)
            }
            if (identifier == 0) {
                identifier = resources.getIdentifier(value, null, appContext.packageName)
            }
            // A name found in no resource type is parsed unchanged as a Uri.
            if (identifier != 0) {
                Decoder.resourceToUri(resources, identifier)
            } else {
                Uri.parse(value)
            }
        }
    }

    /**
     * Keys unknown to Configuration are logged and skipped, while most conversion errors in values
     * propagate as exceptions.
     */
    @Throws(IOException::class)
    fun readFrom(map: Map<String, Any?>): Configuration {
        return reader[Configuration::class.java]!!
        .readObjectMap(map) as Configuration
    }

    /**
     * Creates a fresh ObjectReader on every call; caching happens in the reader map, not here.
     */
    internal class ObjectMapper {

        fun <T> reader(c: Class<T>): ObjectReader<T> {
            return ObjectReader(c)
        }
    }

    /**
     * Reads instances of one class; valueSetMap, built once at construction, maps each config key
     * to a lambda that converts a raw value and stores it through a one-argument setter, parseRaw
     * or a public field.
     */
    @Suppress("UNCHECKED_CAST", "ComplexMethod", "SwallowedException")
    internal class ObjectReader<T>(private val c: Class<T>) {
        /**
         * Context for error messages, overwritten by each setter lambda before it converts, so a
         * thrown message names the key and class being set.
         */
        private var currentParseValueForErrors: String = "Unknown"
        /**
         * Must stay declared before valueSetMap: its false initializer runs first and the
         * valueSetMap initializer may then set it true, whereas the reverse order would overwrite
         * that true.
         */
        private var hasParser: Boolean = false
        private val valueSetMap: Map<String, ((T, Any?) -> Unit)> = mutableMapOf<String, ((T, Any?) -> Unit)>().apply {
            c.methods.forEach { method ->
                val accessorName = method.name
                // Any public method named parseRaw marks the class as raw-parsed, whatever its
                // parameter count; setValue then sends every value to it.
                if (accessorName == "parseRaw") {
                    hasParser = true
                }
                // Keys come from the setter name with "set" dropped and the first letter
                // lowercased, e.g. setFontSize gives fontSize; when two qualifying methods yield
                // the same key, put keeps the one met later in c.methods.
                if ((accessorName.startsWith("set") || accessorName == "parseRaw") && method.parameterTypes.size == 1) {
                    val fieldName = if (accessorName.startsWith("set")) {
                        accessorName.substring(3).replaceFirstChar { it.lowercase(Locale.ENGLISH) }
                    } else {
                        accessorName
                    }

                    val type = method.parameterTypes[0]

                    // Primitive and Number-typed parameters, boolean included, go through
                    // convertNumberTo; a null value leaves the setter uncalled, so the property
                    // keeps its default.
                    if (type.isPrimitive || Number::class.java.isAssignableFrom(type)) {
                        put(
                            fieldName
                        ) { obj, value ->
                            currentParseValueForErrors = "Value $fieldName in $c"
                            if (value != null) {
                                // A NumberRange on the setter narrows the accepted range; without
                                // one the whole double range applies.
                                val annotation = method.getAnnotation(NumberRange::class.java)

                                if (annotation != null) {
                                    method.invoke(
                                        obj,
                                        convertNumberTo(value, type, annotation.from, annotation.to)
                                    )
                                } else {
                                    method.invoke(obj, convertNumberTo(value, type))
                                }
                            }
                        }
                    } else if (String::class.java.isAssignableFrom(type)) {
                        // The string template turns any value into its text, so the number 5
                        // becomes "5" and null becomes "null".
                        put(fieldName) { obj, value ->
                            currentParseValueForErrors = "Value $fieldName in $c"
                            method.invoke(obj, "$value")
                        }
                    } else {
                        // Other types recurse through readObject, which can yield null when
                        // nothing converts the value.
                        put(fieldName) { obj, value ->
                            currentParseValueForErrors = "Value $fieldName in $c"
                            method.invoke(obj, readObject(value, type))
                        }
                    }
                }
            }
            // Public fields are a fallback only for keys with no setter; they receive the raw
            // value unconverted, so a type mismatch fails inside Field.set.
            c.fields.forEach { field ->
                val fieldName = field.name
                if (!containsKey(fieldName)) {
                    put(fieldName) { obj, value -> field.set(obj, value) }
                }
            }
        }

        fun readObjectMap(
            hashMap: Map<String, Any?>
        ): T {
            // The class needs a public no-argument constructor; entries are applied in the map's
            // iteration order.
            val newInstance = c.newInstance()

            hashMap.forEach {
                setValue(newInstance, it.key, it.value)
            }
            return newInstance
        }

        /**
         * Builds a new instance and passes the whole value to its parseRaw; any exception raised
         * inside is caught and only logged.
         */
        fun readRaw(value: Any?): Any? {
            return if (value == null) {
                null
            } else {
                try {
                    val nObj = c.newInstance()
                    valueSetMap.get("parseRaw")!!.invoke(nObj, value)
                    nObj
                }catch (e: java.lang.Exception) {
                    Log.i("Tag", "${e.message} ${e.stackTrace}")
                }
            }
        }

        fun setValue(obj: T, id: String, value: Any?) {
            // For parseRaw classes the key is ignored: each entry's value goes to parseRaw, so a
            // map with three keys calls it three times on the same object.
            if (hasParser) {
                valueSetMap.get("parseRaw")!!.invoke(obj, value)
            }else {
                val action = valueSetMap[id]
                if (action != null) {
                    action.invoke(obj, value)
                } else {
                    // Unknown keys do not fail the read; they are logged and skipped.
                    Log.e("ImglyConfigLoader", "Configuration contains unsupported value $id in $obj")
                }
            }
        }

        @Suppress("MagicNumber")
        private fun convertNumberTo(
            value: Any,
            type: Class<*>,
            from: Double = -Double.MAX_VALUE,
            to: Double = Double.MAX_VALUE
        ): Any? {
            // The type is matched by its lowercased simple name, so both int and Integer reach the
            // "int", "integer" branch.
            val typeName = type.simpleName.lowercase(Locale.ENGLISH)

            // A boolean target accepts only a Boolean value; the cast throws for anything else.
            if (typeName == "boolean") {
                return value as Boolean
            }

            return if (value is Number) {
                val doubleValue = value.toDouble()
                val convertValue = when (typeName) {
                    "byte" -> value.toByte()
                    "short" -> value.toShort()
                    "int", "integer" -> value.toInt()
                    "long" -> value.toLong()
                    "float" -> value.toFloat()
                    "double" -> value.toDouble()
                    "char" -> value.toInt().toChar()
                    else -> {
                        throw IllegalArgumentException(
                            "$currentParseValueForErrors has a not supported Type $typeName"
                        )
                    }
                }

                // The converted value is compared back as a double: 2.5 to int gives 2 and a diff
                // of 0.5, and 300 to byte wraps to 44 with a diff of 256, so both throw, while 3.0
                // to int passes.
                val diff = abs(doubleValue - (convertValue as Number).toDouble())
                if (diff > 0.0001) {
                    throw IllegalArgumentException(
                        "$currentParseValueForErrors has a Number converting of \"$value\" to $typeName with to high lost of precision, lost \"$diff\""
                    )
                } else if (doubleValue !in from..to) {
                    throw IllegalArgumentException(
                        "$currentParseValueForErrors = \"$value\" is out of range \"$from\" - \"$to\""
                    )
                } else {
                    convertValue
                }
            }else {
                // Strings are rejected even when they hold digits, e.g. "5".
                if (value is Boolean) throw IllegalArgumentException(
                    "Boolean given, but Number required"
                ) else throw IllegalArgumentException("Value is not a NumberType")
            }
        }

        /**
         * Tries in order: arrays, enums, values already of the target type, then a reader for the
         * type.
         */
        private fun readObject(o: Any?, type: Class<*>): Any? {
            if (o == null) {
                return null
            }
            return if (type.isArray && type.componentType!!.isPrimitive) {
                readPrimaryArray(o, type)
            } else {
                when {
                    type.isArray -> readObjectArray(o, type)
                    type.isEnum -> {
                        try {
                            // A static forValue(String) takes precedence; if it is absent or
                            // fails, the text is uppercased with "-" and "/" turned into "_", so
                            // "top-left" becomes TOP_LEFT, and valueOf throws if still no constant
                            // matches.
                            type.getDeclaredMethod("forValue", String::class.java).invoke(null, o.toString())
                        }catch (e: Exception) {
                            e.printStackTrace()
                            val stringValue = o.toString()
                            java.lang.Enum.valueOf(
                                type as Class<out Enum<*>>,
                                stringValue.uppercase(Locale.ENGLISH).replace("-", "_").replace("/", "_")
                            )
                        }
                    }
                    // Values already of the type, such as a Boolean for a Boolean parameter, pass
                    // through unchanged.
                    type.isAssignableFrom(o.javaClass) -> o
                    else -> {
                        // This reader is ConfigLoader's shared map: numbers use only a reader
                        // already cached, while other values get one created and stored so later
                        // lookups of that type reuse it.
                        val reader = if (o.javaClass.isPrimitive || o is Number) {
                            reader[type]
                        }else {
                            reader[type] ?: mapper.reader(type).also { reader[type] = it }
                        }
                        // With no reader the value is a number aimed at a non-reader type,
                        // converted here without a range check.
                        if (reader == null) {
                            if (o.javaClass.isPrimitive || o is Number) {
                                convertNumberTo(o, type)
                            }else {
                                Log.e(
                                    "ImglyConfigLoader",
                                    "$currentParseValueForErrors = $o not convertible to $type, mapper not found."
                                )
                                null
                            }
                        } else if (o is Map<*, *>) {
                            reader.readObjectMap(o as Map<String, Any?>)
                        } else {
                            if (reader.hasParser) {
                                reader.readRaw(o)
                            }else{
                                Log.e(
                                    "ImglyConfigLoader",
                                    "$currentParseValueForErrors = $o not convertible to $type, mapper not match."
                                )
                                null
                            }
                        }
                    }
                }
            }
        }

        /**
         * The value must be an ArrayList; each element is read into a new array of the component
         * type, and a null element throws at the !!.
         */
        private fun readObjectArray(o: Any?, type: Class<*>): Array<Any?> {
            val list = o as ArrayList<*>
            val componentType = type.componentType ?: throw RuntimeException("Configuration try to read Array without componentType $o")
            val newInstance = java.lang.reflect.Array.newInstance(componentType, list.size) as Array<Any?>
            list.indices.forEach { i ->
                newInstance[i] = readObject(list[i]!!, componentType)
            }

            return newInstance
        }

        /**
         * Fills a primitive array by plain casts with no precision or range check, so 2.7 becomes
         * 2 in an IntArray, and a non-Number element throws ClassCastException.
         */
        @Suppress("SpreadOperator")
        private fun readPrimaryArray(o: Any?, type: Class<*>): Any {
            val list = o as ArrayList<*>
            val componentType = type.componentType ?: throw RuntimeException("$currentParseValueForErrors try to read Array without componentType $o")
            return when (componentType.name) {
                "byte" -> ByteArray(list.size) { (list[it] as Number).toByte() }
                "short" -> ShortArray(list.size) { (list[it] as Number).toShort() }
                "int" -> IntArray(list.size) { (list[it] as Number).toInt() }
                "long" -> LongArray(list.size) { (list[it] as Number).toLong() }
                "char" -> CharArray(list.size) { (list[it] as Number).toInt().toChar() }
                "boolean" -> BooleanArray(list.size) { list[it] as Boolean }
                "float" -> FloatArray(list.size) { (list[it] as Number).toFloat() }
                "double" -> DoubleArray(list.size) { (list[it] as Number).toDouble() }
                else -> throw RuntimeException("$currentParseValueForErrors can't convert native array of type: $type from value: $o")
            }
        }
    }

    /**
     * Must be declared before reader, whose initializer calls it; in the reverse order mapper
     * would still be null while reader is built.
     */
    private val mapper = ObjectMapper()

    /**
     * Shared by every ObjectReader: pre-filled with one reader per supportClasses entry and grown
     * by readObject, keyed by Java class.
     */
    private val reader: MutableMap<Class<*>, ObjectReader<*>> =
    mutableMapOf<Class<*>, ObjectReader<*>>().apply {
    supportClasses.forEach {
        put(it.java, mapper.reader(it.java))
    }
    }
}

/**
 * The constant of a configuration enum named as the configuration names it: its name in any case,
 * with "_" and "-" left out, e.g. "hardLight" gives HARDLIGHT and "top-left" TOP_LEFT.
 */
@Throws(IOException::class)
internal inline fun <reified T : Enum<T>> configValueOf(value: String): T {
    // Separators are dropped on both sides, so "top_left", "topLeft" and "TOP-LEFT" all match
    // TOP_LEFT.
    val name = value.uppercase(Locale.ENGLISH).replace("-", "").replace("_", "")
    // If two constants differ only in underscores, the first in declaration order wins; no match
    // throws an IOException naming the enum.
    return enumValues<T>().firstOrNull { it.name.replace("_", "") == name } ?: throw IOException("Cannot deserialize ${T::class.java.simpleName}")
}
