/*
 * Converts between nested maps, lists and plain values and typed objects such as PESDKFile, using
 * reflection. FileMapper keeps one ObjectReader per class. Each reader scans its class once, when
 * it is built: public getters, setters and fields become lambdas keyed by property name, and the
 * values of a freshly built instance are recorded as defaults. Reading sends each map entry
 * through a setter lambda, which recurses through readObject into nested readers, arrays, enums
 * and numbers. Writing runs the getter lambdas and leaves out any value equal to its recorded
 * default.
 */
package ly.img.android.serializer._3.type

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.utils.Trace
import ly.img.android.serializer._3._0._0.PESDKFile

object FileMapper {
    /**
     * Only creates readers; the caching happens in getReader.
     */
    private val mapper = ObjectMapper()

    /**
     * Keyed by class with getOrPut, so a class's reflective scan in ObjectReader.init runs only on
     * the first request and the built reader is reused after that.
     */
    private val reader = mutableMapOf<Class<*>, ObjectReader<*>>()

    fun <T> getReader(clazz: Class<T>): ObjectReader<T> {
        // The unchecked cast holds because each entry is stored under the class it was built for.
        return reader.getOrPut(clazz) { mapper.reader(clazz) } as ObjectReader<T>
    }

    @Throws(IOException::class)
    fun readFrom(map: Map<String, Any>): PESDKFile {
        // Reads the root object either through a static fromValue(Map) on PESDKFile or through a
        // new instance filled by its setters.
        return getReader(PESDKFile::class.java).readObjectMap(map)
    }

    @Throws(IOException::class)
    fun writeFrom(obj: PESDKFile): Map<String, Any?> {
        // For a class that is not a String, array, list or number, and has no writeRaw or
        // WriteAsString, writeObject falls to its map branch; this cast relies on that.
        return getReader(PESDKFile::class.java).writeObject(obj) as Map<String, Any?>
    }



class ObjectReader<T>(private val c: Class<T>) {
    /**
     * Values read from a default-constructed instance, keyed by property name. writeObject skips a
     * property whose current raw value equals its entry here.
     */
    private val valueDefaultMap = mutableMapOf<String, Any?>()
    /**
     * Unconverted getter results, used for the default comparison and to call writeRaw.
     */
    private val valueRawGetMap = mutableMapOf<String, (T) -> Any?>()
    /**
     * Getters that return the serialized form: a string, a number or a nested map or list.
     */
    private val valueGetMap = mutableMapOf<String, (T) -> Any?>()
    /**
     * Setters that convert the incoming raw value before assigning it; "parseRaw" is also stored
     * here.
     */
    private val valueSetMap = mutableMapOf<String, (T, Any?) -> Unit>()
    /**
     * Set by init when the class has public methods named parseRaw or writeRaw.
     */
    private var hasParser = false
    private var hasWriter = false

    /**
     * Overwritten by each setter lambda and each array index before conversion, so exception and
     * log messages name the value being parsed. Each reader has its own copy.
     */
    private var currentParseValueForErrors = "Unknown"

    /**
     * Narrows a generic Number, clamped to min..max, to the boxed type named by the class, e.g. a
     * parsed 2.0 for an "int" target becomes 2.
     */
    private fun convertNumberTo(value: Any?, type: Class<*>, min: Double = -Double.MAX_VALUE, max: Double = Double.MAX_VALUE): Any? {
        // The simple name is lower-cased so that primitive int and boxed Integer ("integer") both
        // match.
        val typeName = type.simpleName.lowercase(Locale.ROOT)
        if (typeName == "boolean") {
            // Boolean targets skip all number handling and cast the value directly.
            return value as Boolean
        } else if (value == null || value.toString() == "null") {
            return null
        } else if (value is Number) {
            // Only out-of-range values go through Double to be clamped. For an "int" target with
            // range 0..100, 150 becomes 150.0, is clamped to 100.0 and returns as 100.
            val value = if (value.toDouble() in min..max) value else value.toDouble().coerceIn(min, max)
            @Suppress("IMPLICIT_CAST_TO_ANY")
            return when (typeName) {
                "double" -> value.toDouble()
                "int" -> value.toInt()
                "byte" -> value.toByte()
                "char" -> value.toInt().toChar()

                "long" -> value.toLong()
                "float" -> value.toFloat()
                "short" -> value.toShort()
                "integer" -> value.toInt()
                else -> throw IllegalArgumentException("$currentParseValueForErrors has a not supported Type $typeName")
            }
        } else if (value is Boolean) {
            throw IllegalArgumentException("Boolean given, but Number required")
        } else {
            throw IllegalArgumentException("$currentParseValueForErrors is not a NumberType it's $value")
        }
    }

    /**
     * Incoming arrays must be ArrayLists. Each element goes through readObject with the component
     * type, so nested arrays and objects recurse.
     */
    private fun readObjectArray(obj: Any?, type: Class<*>): Array<Any?> {
        val rawArray = obj as ArrayList<*>
        val componentType = type.componentType
            ?: throw RuntimeException("Configuration try to read Array without componentType $obj")
        // newInstance builds an array of the real component type, for example String[]. The cast
        // only lets elements be assigned through Any?.
        val newArray = java.lang.reflect.Array.newInstance(componentType, rawArray.size) as Array<Any?>
        for (i in rawArray.indices) {
            currentParseValueForErrors = "A Array Value at index $i in $c of type $type"
            newArray[i] = readObject(rawArray[i], componentType)
        }
        return newArray
    }

    /**
     * Each element is cast to Number (Boolean for boolean arrays) and narrowed, so a non-numeric
     * element throws ClassCastException.
     */
    private fun readPrimitiveArray(obj: Any?, type: Class<*>): Any {
        val rawArray = obj as ArrayList<*>
        val componentType = type.componentType
            ?: throw RuntimeException("$currentParseValueForErrors try to read Array without componentType $obj")

        return when (componentType.name) {
            "double" -> DoubleArray(rawArray.size) { (rawArray[it] as Number).toDouble() }
            "int" -> IntArray(rawArray.size) { (rawArray[it] as Number).toInt() }
            "byte" -> ByteArray(rawArray.size) { (rawArray[it] as Number).toByte() }
            "char" -> CharArray(rawArray.size) { (rawArray[it] as Number).toInt().toChar() }
            "long" -> LongArray(rawArray.size) { (rawArray[it] as Number).toLong() }
            "boolean" -> BooleanArray(rawArray.size) { (rawArray[it] as Boolean) }
            "float" -> FloatArray(rawArray.size) { (rawArray[it] as Number).toFloat() }
            "short" -> ShortArray(rawArray.size) { (rawArray[it] as Number).toShort() }
            else -> throw RuntimeException("$currentParseValueForErrors can't convert native array of type: $type from value: $obj")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun readObject(value: Any?, type: Class<*>): Any? {
        // A type with a parse, forValue or parseRaw method handles the value first. The checks
        // below run only when that yields null.
        return readParsableTypes(value, type)
                ?: when {
                    value == null -> null
                    // componentType is non-null here because isArray was just checked.
                    type.isArray && type.componentType!!.isPrimitive -> readPrimitiveArray(value, type)
                    type.isArray -> readObjectArray(value, type)
                    List::class.java.isAssignableFrom(type) -> throw RuntimeException("List<> type is unsupported, use Array instead. readObject: $value, $type")
                    // Names are normalised before matching, so "top-left" or "top/left" matches a
                    // constant TOP_LEFT. first throws when no constant matches.
                    type.isEnum -> type.enumConstants!!.first { (it as Enum<*>).name == value.toString().uppercase(Locale.ROOT).replace("-", "_").replace("/", "_") }
                    // A value that already has the target type passes through unchanged, such as a
                    // String or a Map for a Map-typed property.
                    type.isAssignableFrom(value.javaClass) -> value
                    PRIMITIVE_NAMES.contains(type.simpleName.lowercase(Locale.ROOT)) -> convertNumberTo(value, type)
                    else -> {
                        // Any other type goes to its cached reader: a parseRaw type reads from the
                        // raw value, a map is read as a nested object, and anything else is logged
                        // and becomes null.
                        val mapper = FileMapper.getReader(type)
                        when {
                            mapper.hasParser -> mapper.readRaw(value)
                            value is Map<*, *> -> mapper.readObjectMap(value as Map<String, Any?>)
                            else -> {
                                Log.e("ImglyConfigLoader", "$currentParseValueForErrors = ${value} not convertible to ${type}, mapper not match.")
                                null
                            }
                        }
                    }
                }
    }

    /**
     * Dispatches on this reader's class c, not on obj. Callers therefore pick the reader with
     * obj.javaClass.
     */
    fun writeObject(obj: Any?): Any? {
        return if (obj == null) null
        else {
            when {
                String::class.java.isAssignableFrom(c) || c.getAnnotation(WriteAsString::class.java) != null -> obj.toString()
                hasWriter -> writeRaw(obj as T)
                // Arrays, primitive ones included (Array.get boxes them), become lists. Each
                // element is written by the reader for its own runtime class.
                c.isArray -> List(java.lang.reflect.Array.getLength(obj)) { java.lang.reflect.Array.get(obj, it) }.map { it?.let { FileMapper.getReader(it.javaClass).writeObject(it) } }
                List::class.java.isAssignableFrom(c) -> (obj as List<*>).map { it?.let { FileMapper.getReader(it.javaClass).writeObject(it) } }
                // Numbers pass through convertNumberTo without a range, so their boxed type is
                // kept.
                PRIMITIVE_NAMES.contains(c.simpleName.lowercase(Locale.ROOT)) -> convertNumberTo(obj, c)
                c.isPrimitive -> obj
                else -> {
                    val map = mutableMapOf<String, Any?>()
                    valueGetMap.forEach { (key, function) ->
                        if (!valueDefaultMap.contains(key) || valueDefaultMap[key] != valueRawGetMap[key]?.invoke(obj as T)) {
                            map[key] = function(obj as T)
                        }
                    }
                    map
                }
            }
        }
    }

    fun readObjectMap(hashMap: Map<String, Any?>): T {
        return try {
            // getDeclaredMethod looks only at c itself, not at superclasses. Exceptions thrown
            // inside fromValue are not caught here.
            val method = c.getDeclaredMethod("fromValue", Map::class.java)
            method.invoke(null, hashMap) as T

        } catch (e: NoSuchMethodException) {
            try {
                // Needs a public no-arg constructor. Keys with no setter are logged by setValue
                // and skipped.
                val instance = c.newInstance()
                for (entry in hashMap) {
                    setValue(instance, entry.key, entry.value)
                }
                instance
            } catch (e: Exception) {
                e.printStackTrace()
                throw RuntimeException()
            }
        }
    }

    fun readParsableTypes(value: Any?, type: Class<*>): Any? {
        return try {
            var convertMethod: Method? = null
            type.methods.forEach {
                // Inherited public methods count too. A later match replaces the current choice
                // when its declaring class is the same class or a subclass of the current one's.
                if (it.name in PARSE_METHODS && (convertMethod == null || convertMethod!!.declaringClass.isAssignableFrom(it.declaringClass))) {
                    convertMethod = it
                }
            }
            convertMethod?.let { method ->
                val methodType = method.parameterTypes[0]
                val convertedValue = when {
                    // The value is passed as is when the method accepts the target type, as its
                    // string form (null stays null) when it accepts a String, otherwise as null.
                    methodType.isAssignableFrom(type) -> value
                    String::class.java.isAssignableFrom(methodType) -> value?.toString()
                    else -> null
                }

                // A static method's return value is the result. An instance method such as
                // parseRaw is called on a new no-arg instance, and that instance is returned
                // whatever the method returns.
                if (Modifier.isStatic(method.modifiers)) {
                    method.invoke(null, convertedValue)
                } else {
                    val instance = type.newInstance()
                    method.invoke(instance, convertedValue)
                    instance
                }
            }
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The class's own writeRaw gives a replacement value, which is then written by the reader for
     * that value's runtime class. It may therefore be a string, a number or another object.
     */
    fun writeRaw(obj: T): Any? {
        return if (obj == null) null
        else {
            val value = valueRawGetMap["writeRaw"]!!(obj)
                    ?: return null
            FileMapper.getReader(value.javaClass).writeObject(value)
        }
    }

    /**
     * Builds a no-arg instance and hands the raw value to its parseRaw setter. Any exception is
     * logged and gives null.
     */
    fun readRaw(value: Any?): Any? {
        if (value == null) {
            return null
        } else {
            return try {
                val instance = c.newInstance()
                valueSetMap["parseRaw"]!!(instance, value)
                instance
            } catch (e: Exception) {
                Log.i("Tag", "${e.message} ${e.stackTrace}")
                null
            }
        }
    }

    fun setValue(obj: T, id: String, value: Any?) {
        // Keys that are unknown, or that were dropped for lacking a getter/setter pair, are only
        // logged with a stack trace.
        valueSetMap[id]?.let { it(obj, value) } ?: Log.e("ImglyConfigLoader", "Configuration contains unsupported value $id in $obj: \n${Trace.stackAll()}")
    }

    init {
        // Numbers, arrays, primitives and enums are never scanned. readObject and writeObject
        // handle them through branches that use none of the maps.
        val isNumber = PRIMITIVE_NAMES.contains(c.simpleName.lowercase(Locale.ROOT))
        if (isNumber || c.isArray || c.isPrimitive || c.isEnum) {
            // DO NOTHING
        } else init()
    }


    /**
     * Runs in three passes: accessor methods, then public fields not already covered, then default
     * values from a dummy instance.
     */
    fun init() {
        for (method in c.methods) {
            // "setScale" and "getScale" both map to "scale". "getClass" maps to "class" and is
            // dropped later because it has no setter.
            var realName = method.name
            if (realName == "parseRaw") {
                hasParser = true
            }
            if (realName == "writeRaw") {
                hasWriter = true
            }
            val isSetter = realName.startsWith("set")
            val isGetter = realName.startsWith("get")
            if (isSetter || isGetter) {
                realName = realName.substring(3).decapitalize(Locale.ROOT)
            }
            if ((isSetter || realName == "parseRaw") && method.parameterTypes.size == 1) {
                val valueType = method.parameterTypes[0]

                // False for primitives and for boxed types whose simple name is listed in
                // PRIMITIVE_NAMES. Those go to the numeric setter below.
                val mustCreateObject = !(valueType.isPrimitive
                        || valueType is Number || PRIMITIVE_NAMES.contains(valueType.simpleName.lowercase(Locale.ROOT)))
                if (mustCreateObject) {
                    if (String::class.java.isAssignableFrom(valueType)) {
                        valueSetMap[realName] = { obj, value ->
                            currentParseValueForErrors = "String value $realName in $c"
                            method.invoke(obj, value.toString())
                        }
                    } else valueSetMap[realName] = { obj, value ->
                        currentParseValueForErrors = "Value $realName in $c of type $valueType"
                        val convertedValue = readObject(value, valueType)
                        if (convertedValue != null && !valueType.isAssignableFrom(convertedValue.javaClass)) {
                            // A converted value of an incompatible type is logged, and the setter
                            // is not called.
                            Log.e("ImglyConfigLoader", "Converted value has type ${convertedValue.javaClass.name} but require incopatible type $valueType")
                        } else method.invoke(obj, convertedValue)
                    }
                } else valueSetMap[realName] = { obj, value ->
                    currentParseValueForErrors = "Primitive value $realName in $c"
                    if (value != null) {
                        // NumberRange bounds clamp the value. With range 0..1, an incoming 3
                        // becomes 1.0 and is then narrowed to the parameter type. A null value
                        // leaves the property unchanged.
                        val range = method.getAnnotation(NumberRange::class.java)
                        if (range != null) {
                            method.invoke(obj, convertNumberTo(value, valueType, range.from, range.to))
                        } else try {
                            method.invoke(obj, convertNumberTo(value, valueType))
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                    }
                }
            } else if (isGetter || realName == "writeRaw") {
                if (method.parameterTypes.isEmpty()) {
                    val type = method.returnType
                    val writeAsString = method.getAnnotation(WriteAsString::class.java) != null
                    // The raw getter is stored for every getter, whatever its type, so defaults
                    // can be compared later.
                    valueRawGetMap[realName] = { method.invoke(it) }
                    when {
                        writeAsString -> valueGetMap[realName] = { method.invoke(it)?.toString() }
                        type.isPrimitive || type is Number -> valueGetMap[realName] = { method.invoke(it) }
                        String::class.java.isAssignableFrom(type) -> valueGetMap[realName] = { method.invoke(it) }
                        else -> valueGetMap[realName] = { method.invoke(it)?.let { value -> FileMapper.getReader(value.javaClass).writeObject(value) } }
                    }
                }
            }
        }

        // Only properties with both a getter and a setter are kept, so everything written can be
        // read back; parseRaw stays for readRaw.
        val missingGet = valueGetMap.keys.filter { !valueSetMap.containsKey(it) }
        // parseRaw is exempt because it never has a matching getter.
        val missingSet = valueSetMap.keys.filter { it != "parseRaw" && !valueGetMap.containsKey(it) }
        (missingGet + missingSet).forEach {
            valueGetMap.remove(it)
            valueSetMap.remove(it)
        }

        // Only public non-static, non-final fields are mapped, keyed by field name.
        for (field in c.fields) {
            if (!Modifier.isStatic(field.modifiers) && !Modifier.isFinal(field.modifiers)) {
                val id = field.name
                // A method-backed property that survived pruning takes precedence over a field
                // with the same name.
                if (!valueSetMap.containsKey(id) && !valueGetMap.containsKey(id)) {
                    valueRawGetMap[id] = { field.get(it) }
                    val writeAsString = field.getAnnotation(WriteAsString::class.java) != null
                    val type = field.type
                    if (writeAsString) {
                        valueGetMap[id] = { field.get(it)?.toString() }
                    }
                    if (!(type.isPrimitive || type is Number)) {
                        if (String::class.java.isAssignableFrom(type)) {
                            valueSetMap[id] = { obj, value ->
                                currentParseValueForErrors = "String value $id in $c"
                                field.set(obj, value.toString())
                            }
                            if (!writeAsString) {
                                valueGetMap[id] = { field.get(it) }
                            }
                        } else {
                            valueSetMap[id] = { obj, value ->
                                currentParseValueForErrors = "Value $id in $c of type $type"
                                field[obj] = readObject(value, type)
                            }
                            if (!writeAsString) {
                                valueGetMap[id] = { field.get(it)?.let { value -> FileMapper.getReader(value.javaClass).writeObject(value) } }
                            }
                        }
                    } else {
                        // Same null skip and NumberRange clamping as for numeric setters, applied
                        // straight to the field.
                        valueSetMap[id] = { obj, value ->
                            currentParseValueForErrors = "Primitive field value $id in $c"
                            if (value != null) {
                                field.getAnnotation(NumberRange::class.java)?.let {
                                    field[obj] = convertNumberTo(value, type, it.from, it.to)
                                } ?: field.set(obj, convertNumberTo(value, type))
                            }
                        }
                        if (!writeAsString) {
                            valueGetMap[id] = { field.get(it) }
                        }
                    }
                }
            }
        }

        // Defaults need a dummy instance, which an abstract class cannot provide.
        if (!Modifier.isAbstract(c.modifiers)) {
            for (entry in valueRawGetMap) {
                var varName = entry.key
                val getter = entry.value
                varName = if (varName.startsWith("get")) varName.substring(3).decapitalize(Locale.ROOT) else varName
                val ann = mutableListOf<Annotation>()

                for (method in c.methods) {
                    var name = method.name
                    if (name.startsWith("get") || name.startsWith("set")) {
                        // Text after a '$' is dropped so that accessor names carrying a '$' suffix
                        // map to the same property.
                        name = name.substring(3).substringBefore("$").decapitalize(Locale.ROOT)
                    }
                    if (varName == name) {
                        ann += method.annotations
                    }
                }

                // Annotations from every matching accessor and from the same-named field are
                // pooled. A @Required property gets no default, so it is always written.
                c.fields.firstOrNull { it.name == varName }?.let { ann += it.annotations }
                val hasRequiredAnnotation = ann.any { it is Required }

                if (!hasRequiredAnnotation) {
                    // A fresh instance is built for each property. If construction fails, init
                    // returns at once and the remaining properties get no default.
                    val dummy = try {
                        c.newInstance()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }

                    try {
                        valueDefaultMap[varName] = getter(dummy)
                    } catch (e: InvocationTargetException) {
                        // UninitializedPropertyAccessException (for example a lateinit property)
                        // is expected and silenced. No default is recorded, so such a property is
                        // always written.
                        if (e.targetException.javaClass != UninitializedPropertyAccessException::class.java) {
                            e.printStackTrace()
                        }
                    }

                }
            }

        }
    }

    companion object {
        /**
         * Method names that readParsableTypes accepts as converters.
         */
        private val PARSE_METHODS = arrayOf("parse", "forValue", "parseRaw")
        /**
         * Compared against lower-cased simple names, so "integer" covers java.lang.Integer.
         */
        private val PRIMITIVE_NAMES = arrayListOf("boolean", "byte", "short", "long", "char", "int", "integer", "double", "float")
    }
}

/**
 * A string containing "://" is parsed as a URI. Otherwise it is looked up as a resource name:
 * drawable first, then raw, then with no type. getIdentifier returns 0 when nothing matches, and
 * the string then goes to Uri.parse unchanged. Needs IMGLY's app context.
 */
fun parseUri(value: String): Uri {
    return if (value.contains("://")) {
        Uri.parse(value)
    } else {
        val context: Context = IMGLY.getAppContext()
        val resources = context.resources
        val resourceId = resources.getIdentifier(value, "drawable", context.packageName)
        if (resourceId != 0) {
            Decoder.resourceToUri(resources, resourceId)
        } else {
            var resourceIdFixed = resources.getIdentifier(value, "raw", context.packageName)
            if (resourceIdFixed == 0) {
                resourceIdFixed = resources.getIdentifier(value, null, context.packageName)
            }
            if (resourceIdFixed != 0) {
                Decoder.resourceToUri(resources, resourceIdFixed)
            } else {
                Uri.parse(value)
            }
        }
    }
}



/**
 * Builds a new reader on every call. FileMapper.getReader caches them so a class is scanned once.
 */
class ObjectMapper {
    fun <T> reader(c: Class<T>): ObjectReader<T> {
        return ObjectReader(c)
    }
}}
