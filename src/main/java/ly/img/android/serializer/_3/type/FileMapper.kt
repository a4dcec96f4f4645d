package ly.img.android.serializer._3.type

import android.net.Uri
import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.utils.Trace
import ly.img.android.serializer._3._0._0.PESDKFile

object FileMapper {
  private val mapper: ObjectMapper = ObjectMapper()

  private val reader: MutableMap<Class<*>, ObjectReader<*>> = mutableMapOf()

  /**
   * Values containing "://" are treated as full URIs. Anything else is first looked up as a
   * resource name: drawable first, then raw, then any resource type. An id of 0 means "not found",
   * and the name then falls back to Uri.parse.
   */
  fun parseUri(value: String): Uri = if (value.contains("://")) {
    Uri.parse(value)
  } else {
    val resources = IMGLY.appContext.run { resources to packageName }
    val resourceId = resources.let { (res, pkg) ->
      res.getIdentifier(value, "drawable", pkg)
        .let { if (it == 0) res.getIdentifier(value, "raw", pkg) else it }
        .let { if (it == 0) res.getIdentifier(value, null, pkg) else it }
    }

    if (resourceId == 0) Uri.parse(value) else Decoder.resourceToUri(resources.first, resourceId)
  }

  fun readFrom(map: Map<String, Any?>): PESDKFile = getReader(PESDKFile::class.java).readObjectMap(map)

  fun PESDKFile.writeFrom(): Map<String, Any> = getReader(PESDKFile::class.java).writeObject(this) as Map<String, Any>

  class ObjectMapper {
    fun <T> reader(c: Class<T>): ObjectReader<T> = ObjectReader(c)
  }

  /**
   * Readers are cached per class, so the reflection scan and default-instance creation in init run
   * once per class. This map is not synchronized.
   */
  fun <T> getReader(clazz: Class<T>): ObjectReader<T> =
    reader.getOrPut(clazz) { mapper.reader(clazz) } as ObjectReader<T>

  class ObjectReader<T>(private val c: Class<T>) {
    private var hasParser = false
    private var hasWriter = false

    private var currentParseValueForErrors = "Unknown"

    private val valueDefaultMap: MutableMap<String, Any?> = mutableMapOf()

    private val valueRawGetMap: MutableMap<String, (T) -> Any?> = mutableMapOf()
    private val valueGetMap: MutableMap<String, (T) -> Any?> = mutableMapOf()
    private val valueSetMap: MutableMap<String, (T, Any?) -> Unit> = mutableMapOf()

    init {
      // Primitives, boxed number names, arrays and enums get no accessor maps. They are handled by
      // the conversion branches in readObject and writeObject.
      if (!PRIMITIVE_NAMES.contains(c.simpleName.lowercase(Locale.ROOT)) && !c.isArray && !c.isPrimitive && !c.isEnum) {
        init()
      }
    }

    fun init() {
      for (method in c.methods) {
        var mName = method.name

        if (mName == "parseRaw") hasParser = true
        if (mName == "writeRaw") hasWriter = true

        val isSetter = mName.startsWith("set")
        val isGetter = mName.startsWith("get")
        // "setFoo" and "getFoo" both become the key "foo", so a setter and its getter share one
        // entry.
        if (isSetter || isGetter) mName = mName.substring(3).decapitalize(Locale.ROOT)
        // parseRaw is stored as a one-argument setter under the key "parseRaw", which readRaw
        // looks up.
        if ((isSetter || mName == "parseRaw") && method.parameterTypes.size == 1) {
          val type = method.parameterTypes[0]
          val typeName = type.simpleName.lowercase(Locale.ROOT)

          // A null value is skipped, so the property keeps its current value.
          if (type.isPrimitive || (type as Any) is Number || PRIMITIVE_NAMES.contains(typeName)) {
            valueSetMap[mName] = object : (T, Any?) -> Unit {
              override fun invoke(p1: T, p2: Any?) {
                currentParseValueForErrors = "Primitive value $mName in $c"
                val value: Any? = p2

                // With NumberRange, exceptions from conversion or invoke propagate. Without it,
                // they are printed and parsing goes on.
                if (value != null) {
                  val range: NumberRange? = method.getAnnotation(NumberRange::class.java)

                  if (range != null) {
                    method.invoke(p1, convertNumberTo(value, type, range.from, range.to))
                  } else {
                    try {
                      method.invoke(p1, convertNumberTo(value, type))
                    } catch (e: Exception) {
                      e.printStackTrace()
                    }
                  }
                }
              }
            }
          } else {
            if (String::class.java.isAssignableFrom(type)) {
              valueSetMap[mName] = object : (T, Any?) -> Unit {
                override fun invoke(p1: T, p2: Any?) {
                  currentParseValueForErrors = "String value $mName in $c"
                  val v = p2
                  // Any value is stringified, so a number 5 becomes "5" and null becomes "null".
                  method.invoke(p1, "$v")
                }
              }
            } else {
              valueSetMap[mName] = object : (T, Any?) -> Unit {
                override fun invoke(p1: T, p2: Any?) {
                  currentParseValueForErrors = "Value $mName in $c of type $type"
                  val value = readObject(p2, type)
                  // If the converted object does not fit the parameter type, only a log entry is
                  // written and the setter is not called.
                  if (value != null && !type.isAssignableFrom(value::class.java)) {
                    Log.e("ImglyConfigLoader", "Converted value has type ${value::class.java.name} but require incopatible type $type")
                  } else {
                    method.invoke(p1, value)
                  }
                }
              }
            }
          }
        } else if ((isGetter || mName == "writeRaw") && method.parameterTypes.isEmpty()) {
          val type = method.returnType
          val asString: Boolean = method.getAnnotation(WriteAsString::class.java) != null

          // The unconverted getter result is kept for comparison with defaults and for writeRaw.
          valueRawGetMap[mName] = object : (T) -> Any? {
            override fun invoke(p1: T): Any? = method.invoke(p1)
          }

          if (asString) {
            valueGetMap[mName] = object : (T) -> Any? {
              override fun invoke(p1: T): Any? = method.invoke(p1)?.toString()
            }
          } else if (!type.isPrimitive && (type as Any) !is Number) {
            if (String::class.java.isAssignableFrom(type)) {
              valueGetMap[mName] = object : (T) -> Any? {
                override fun invoke(p1: T): Any? = method.invoke(p1)
              }
            } else {
              valueGetMap[mName] = object : (T) -> Any? {
                override fun invoke(p1: T): Any? = method.invoke(p1)?.let { getReader(it.javaClass).writeObject(it) }
              }
            }
          } else {
            valueGetMap[mName] = object : (T) -> Any? {
              override fun invoke(p1: T): Any? = method.invoke(p1)
            }
          }
        }
      }

      // Only properties that can be both read and written are kept
      val removeGet = hashMapOf<String, (T) -> Any?>()
      val removeSet = hashMapOf<String, (T, Any?) -> Unit>()
      // Keys are collected first and removed afterwards, because removing entries while iterating
      // these maps would fail. The "writeRaw" getter has no matching setter and is dropped here,
      // but it stays in valueRawGetMap, where writeRaw reads it.
      valueGetMap.forEach { if (!valueSetMap.containsKey(it.key)) removeGet.put(it.key, it.value) }
      valueSetMap.forEach { if (!valueGetMap.containsKey(it.key)) removeSet.put(it.key, it.value) }
      (removeGet + removeSet).forEach { (key, _) -> valueGetMap.remove(key); valueSetMap.remove(key) }

      // Public fields that are neither static nor final fill only the names that no accessor pair
      // already covers.
      for (field in c.fields) {
        if (!Modifier.isStatic(field.modifiers) && !Modifier.isFinal(field.modifiers)) {
          val mName = field.name

          if (!valueSetMap.containsKey(mName) && !valueGetMap.containsKey(mName)) {
            valueRawGetMap[mName] = object : (T) -> Any? {
              override fun invoke(p1: T): Any? = field.get(p1)
            }

            val asString = field.getAnnotation(WriteAsString::class.java) != null
            val type = field.type
            if (asString) {
              // With WriteAsString, the field is written via toString, and the typed getters below
              // are not registered.
              valueGetMap[mName] = object : (T?) -> Any {
                override fun invoke(p1: T?): Any = field.get(p1).toString()
              }
            }

            if (!type.isPrimitive && (type as Any) !is Number) {
              if (String::class.java.isAssignableFrom(type)) {
                valueSetMap[mName] = object : (T, Any?) -> Unit {
                  override fun invoke(p1: T, p2: Any?) {
                    currentParseValueForErrors = "String value $mName in $c"
                    field.set(p1, "$p2")
                  }
                }
                if (!asString) {
                  valueGetMap[mName] = object : (T?) -> Any? {
                    override fun invoke(p1: T?): Any? = field.get(p1)
                  }
                }
              } else {
                valueSetMap[mName] = object : (T, Any?) -> Unit {
                  override fun invoke(p1: T, p2: Any?) {
                    currentParseValueForErrors = "Value $mName in $c of type $type"
                    field.set(p1, readObject(p2, type))
                  }
                }
                if (!asString) {
                  valueGetMap[mName] = object : (T) -> Any? {
                    override fun invoke(p1: T): Any? = field.get(p1)?.let { getReader(it.javaClass).writeObject(it) }
                  }
                }
              }
            } else {
              valueSetMap[mName] = object : (T, Any?) -> Unit {
                override fun invoke(p1: T, p2: Any?) {
                  currentParseValueForErrors = "Primitive field value $mName in $c"
                  if (p2 != null) {
                    val range: NumberRange? = field.getAnnotation(NumberRange::class.java)

                    if (range != null) {
                      field.set(p1, convertNumberTo(p2, type, range.from, range.to))
                    } else {
                      field.set(p1, convertNumberTo(p2, type))
                    }
                  }
                }
              }
              if (!asString) {
                valueGetMap[mName] = object : (T) -> Any? {
                  override fun invoke(p1: T): Any? = field.get(p1)
                }
              }
            }
          }
        }
      }

      // Remember the default values of a fresh instance, so unchanged values are not written
      if (!Modifier.isAbstract(c.modifiers)) {
        for ((id, getter) in valueRawGetMap) {
          var mName = id
          if (mName.startsWith("get")) {
            mName = mName.substring(3).decapitalize(Locale.ROOT)
          }

          val annotations = mutableListOf<Annotation>()

          for (method in c.methods) {
            val methodName = method.name
              .let {
                if (it.startsWith("get") || it.startsWith("set")) {
                  // Kotlin puts property annotations on synthetic "getX$annotations" methods.
                  // Cutting at "$" maps them to the same property name.
                  it.substring(3).substringBefore("$").decapitalize(Locale.ROOT)
                } else it
              }

            if (mName == methodName) {
              annotations.addAll(method.annotations)
            }
          }

          val field = c.fields.find { it.name == mName }
          if (field != null) annotations.addAll(field.annotations)

          // Required properties get no default, so writeObject always emits them.
          if (annotations.firstOrNull { it is Required } == null) {
            // A fresh instance is created per property. If there is no usable no-arg constructor,
            // the whole default collection stops and the defaults gathered so far are kept.
            val instance: T = try {
              c.newInstance()
            } catch (e: Exception) {
              e.printStackTrace()
              return
            }
            try {
              valueDefaultMap[mName] = getter.invoke(instance)
            } catch (e: InvocationTargetException) {
              // When the getter throws this exception type, no default is recorded and nothing is
              // printed.
              if (e.targetException::class.java != UninitializedPropertyAccessException::class.java) {
                e.printStackTrace()
              }
            }
          }
        }
      }
    }

    private fun convertNumberTo(value: Any?, type: Class<*>, min: Double = -Double.MAX_VALUE, max: Double = Double.MAX_VALUE): Any? {
      val typeName = type.simpleName.lowercase(Locale.ROOT)
      if (value is Number && (value.toDouble() < min || value.toDouble() > max)) {
        throw IllegalArgumentException("$currentParseValueForErrors is out of range [$min, $max]: $value")
      }

      // A boolean target accepts only a Boolean value; anything else fails the cast.
      return if (typeName == "boolean") {
        value as Boolean
      } else if (value == null || value.toString() == "null") {
        null
      } else when (value) {
        is Number -> when (typeName) {
          "double" -> value.toDouble()
          "byte" -> value.toByte()
          "int" -> value.toInt()
          "char" -> value.toInt().toChar()
          "long" -> value.toLong()
          "float" -> value.toFloat()
          "short" -> value.toShort()
          "integer" -> value.toInt()
          else -> throw IllegalArgumentException("$currentParseValueForErrors has a not supported Type $typeName")
        }
        is Boolean -> throw IllegalArgumentException("Boolean given, but Number required")
        else -> throw IllegalArgumentException("$currentParseValueForErrors is not a NumberType it's $value")
      }
    }

    // Resolution order: a parse method on the type, primitive arrays, object arrays, enums,
    // primitive names, and finally a nested reader.
    private fun readObject(value: Any?, type: Class<*>): Any? = this.readParsableTypes(value, type) ?: value?.run {
      return@run when {
        type.isArray && type.componentType!!.isPrimitive -> type.componentType
        else -> null
      }?.run {
        readPrimaryArray(value, type)
      } ?: when {
        type.isArray -> readObjectArray(value, type)
        List::class.java.isAssignableFrom(type) -> throw RuntimeException("List<> type is unsupported, use Array instead. readObject: $value, $type")
        // Enum text is normalized before matching, e.g. "soft-light" or "soft/light" becomes
        // "SOFT_LIGHT".
        type.isEnum -> value.toString().uppercase(Locale.ROOT).replace("-", "_").replace("/", "_").run {
          type.enumConstants.firstOrNull { (it as Enum<*>).name == this }
            ?: throw IllegalArgumentException("No enum constant ${type.canonicalName}.$this")
        }
        type.isInstance(value) -> value
        PRIMITIVE_NAMES.contains(type.simpleName.lowercase(Locale.ROOT)) -> convertNumberTo(value, type)
        else -> type.run {
          getReader(this).let { reader ->
            when {
              // A type with parseRaw is built from the raw value even when that value is a map.
              reader.hasParser -> reader.readRaw(value)
              value is Map<*, *> -> reader.readObjectMap(value as Map<String, Any?>)
              else -> {
                Log.e("ImglyConfigLoader", "$currentParseValueForErrors = $value not convertible to $type, mapper not match.")
                null
              }
            }
          }
        }
      }
    }

    private fun readObjectArray(value: Any?, type: Class<*>): Array<Any?> {
      val list = value as ArrayList<*>
      return type.componentType?.run {
        @Suppress("UNCHECKED_CAST")
        val valueList = java.lang.reflect.Array.newInstance(this, list.size) as Array<Any?>
        list.forEachIndexed { index, item ->
          currentParseValueForErrors = "A Array Value at index $index in $c of type $type"
          // Null list items are rejected by the non-null assertion.
          valueList[index] = readObject(item!!, this)
        }

        valueList
      } ?: throw RuntimeException("Configuration try to read Array without componentType $value")
    }

    private fun readPrimaryArray(value: Any?, type: Class<*>): Any {
      val list = value as ArrayList<*>
      return type.componentType?.let {
        when (it.name) {
          "int" -> IntArray(list.size) { index -> (list[index] as Number).toInt() }
          "long" -> LongArray(list.size) { index -> (list[index] as Number).toLong() }
          "float" -> FloatArray(list.size) { index -> (list[index] as Number).toFloat() }
          "double" -> DoubleArray(list.size) { index -> (list[index] as Number).toDouble() }
          "short" -> ShortArray(list.size) { index -> (list[index] as Number).toShort() }
          "byte" -> ByteArray(list.size) { index -> (list[index] as Number).toByte() }
          "char" -> CharArray(list.size) { index -> (list[index] as Number).toInt().toChar() }
          "boolean" -> BooleanArray(list.size) { index -> list[index] as Boolean }
          else -> throw RuntimeException("$currentParseValueForErrors can't convert native array of type: $type from value: $value")
        }
      } ?: throw RuntimeException("$currentParseValueForErrors try to read Array without componentType $value")
    }

    fun readParsableTypes(value: Any?, type: Class<*>): Any? {
      try {
        var method: Method? = null

        // The most derived parse method wins
        for (candidate in type.methods) {
          // A candidate replaces the current one when it is declared in the same class or a
          // subclass, so the most specific declaration is used.
          if (candidate.name in PARSE_METHODS && (method == null || method.declaringClass.isAssignableFrom(candidate.declaringClass))) {
            method = candidate
          }
        }

        if (method != null) {
          val firstParameter = method.parameterTypes[0]
          // The value is passed unchanged when the parameter accepts the target type. It is
          // stringified when the parameter is a String; otherwise null is passed.
          val valueForParse = when {
            firstParameter.isAssignableFrom(type) -> value
            String::class.java.isAssignableFrom(firstParameter) -> "$value"
            else -> null
          }

          return if (Modifier.isStatic(method.modifiers)) {
            method.invoke(null, valueForParse)
          } else {
            // For instance methods, the result is the new instance, not the method's return value.
            type.newInstance().apply {
              method.invoke(this, valueForParse)
            }
          }
        }
      } catch (iva: InvocationTargetException) {
        iva.printStackTrace()
      }
      return null
    }

    fun readRaw(value: Any?): Any? = value?.let {
      try {
        c.newInstance().apply {
          valueSetMap["parseRaw"]!!
            .invoke(this, value)
        }
      } catch (e: Exception) {
        Log.i("Tag", "${e.message} ${e.stackTrace}")
      }
    }

    fun readObjectMap(hashMap: Map<String, Any?>): T {
      val reconstructedObject: Any? = try {
        // A static fromValue(Map) on the class takes precedence over setting properties one by
        // one.
        c.getDeclaredMethod("fromValue", Map::class.java).invoke(null, hashMap)
      } catch (e: NoSuchMethodException) {
        try {
          c.newInstance()
            .also { instance ->
              hashMap.forEach { (key, value) ->
                instance.setValue(key, value)
              }
            }
        } catch (e: Exception) {
          e.printStackTrace()
          // Any failure while constructing or filling the instance ends in a RuntimeException,
          // after its stack trace is printed.
          throw RuntimeException()
        }
      }

      @Suppress("UNCHECKED_CAST")
      return reconstructedObject as T
    }

    fun T.setValue(id: String, value: Any?) {
      // Unknown keys are logged with a stack trace but do not stop parsing.
      valueSetMap[id]?.invoke(this, value)
        ?: Log.e("ImglyConfigLoader", "Configuration contains unsupported value $id in $c: \n${Trace.stackAll()}")
    }

    fun writeObject(value: Any?): Any? {
      if (value == null) {
        return null
      }

      return when {
        // WriteAsString on the class and a writeRaw method both take precedence over writing
        // properties one by one.
        String::class.java.isAssignableFrom(c) -> value.toString()
        c.getAnnotation(WriteAsString::class.java) != null -> value.toString()
        hasWriter -> writeRaw(value as T)
        c.isArray -> (value as Array<*>).map { it?.let { element -> getReader(element.javaClass).writeObject(element) } }
        List::class.java.isAssignableFrom(c) -> (value as List<*>).map { it?.let { element -> getReader(element.javaClass).writeObject(element) } }
        else -> if (Map::class.java.isAssignableFrom(c)) {
          (value as Map<Any, Any?>)
            .entries
            .associate { entry -> entry.key.let { key -> getReader(key.javaClass).writeObject(key) }!! to entry.value?.let { item -> getReader(item.javaClass).writeObject(item) } }
        } else {
          if (PRIMITIVE_NAMES.contains(c.simpleName.lowercase(Locale.ROOT))) {
            convertNumberTo(value, c)
          } else if (c.isPrimitive) {
            value
          } else valueGetMap
            .mapNotNull { (id, getter) ->
              if (valueDefaultMap.containsKey(id) && valueDefaultMap[id] == valueRawGetMap[id]?.invoke(value as T)) {
                return@mapNotNull null
              }

              id to getter(value as T)
            }.toMap(LinkedHashMap())
        }
      }
    }

    // The writeRaw result is serialized again through the reader of its own class.
    fun writeRaw(value: T): Any? = value?.let {
      valueRawGetMap["writeRaw"]!!(value)
        ?.let { raw -> getReader(raw.javaClass).writeObject(raw) }
    }

    companion object {
      /**
       * Method names recognized by readParsableTypes as parse entry points.
       */
      private val PARSE_METHODS = arrayOf("parse", "forValue", "parseRaw")
      private val PRIMITIVE_NAMES = arrayListOf(
        "boolean",
        "byte",
        "short",
        "long",
        "char",
        "int",
        "integer",
        "double",
        "float"
      )
    }
  }
}
