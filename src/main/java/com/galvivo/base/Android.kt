/*
 * Gathers device, app and locale facts plus shared helpers behind one singleton object. Identifier
 * getters first consult getAgeGateU13: a per-key entry in hwIds decides, otherwise the global
 * age-gate flag does, and a gated identifier reads as null or false. The advertising id and
 * limit-ad-tracking values are stored by updateAdvertisingId and only read back by their getters,
 * and the emulator check runs once and is then served from cachedEmulatorResult. Other helpers
 * convert between JSON, maps and plain objects by reflection, turn serializable objects into hex
 * text and back, and run work on the main thread or on a shared fixed thread pool with a
 * main-thread timeout.
 */
package com.galvivo.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Product
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.math.BigInteger
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Android {
    val TAG: String = Android::class.java.simpleName
    /**
     * Memoized result of isEmulator: null means the check has not run yet, and any non-null value,
     * including an empty string, is returned without running the detector again.
     */
    internal var cachedEmulatorResult: String? = null
    private var isUpdating = false

    /**
     * Per-identifier overrides of the age gate, keyed by the HW_IDS_* names below; a value of true
     * lets that identifier be reported even when the global gate would hide it, and false hides
     * it.
     */
    val hwIds = HashMap<String, Boolean>()

    val HW_IDS_ANDROID_ID = "androidId"
    val HW_IDS_IMEI = "imei"
    val HW_IDS_ADVERTISING_ID = "advertisingId"
    val HW_IDS_IS_LIMIT_AD_TRACKING = "isLimitAdTracking"
    val HW_IDS_VENDOR_ID = "vendorId"
    val HW_IDS_DEVICE_TOKEN = "deviceToken"
    val HW_IDS_DEVICE_MODEL = "deviceModel"
    val HW_IDS_MDN = "mdn"
    val HW_IDS_MCC = "mcc"
    val HW_IDS_MNC = "mnc"

    /**
     * Returns true when the identifier must be withheld. A present key wins over the global flag:
     * with hwIds["androidId"] = true the result is false and the id is returned, while with no
     * entry the answer falls back to the configured ageGateU13 value. The elvis default only
     * matters for a null value, which the non-null map type never stores.
     */
    private fun getAgeGateU13(hwIdsKey: String?): Boolean {
        return if (!hwIdsKey.isNullOrBlank() && hwIds.containsKey(hwIdsKey)) !(hwIds[hwIdsKey] ?: false) else Configuration.ageGateU13
    }

    val packageName: String?
        get() = Product.appIdentifier

    val applicationName: String?
        get() = Product.applicationName

    val appVersion: String?
        get() = Product.buildVersion

    val appVersionCode: Long
        get() = Product.appVersionCode

    fun isGrantedPermission(permission: String) : Boolean {
        return Platform.isGrantedPermission(permission)
    }

    /**
     * Gated by the androidId key; internalGetAndroidId reads the platform value with no age-gate
     * check.
     */
    val androidId: String?
        get() = if (getAgeGateU13(HW_IDS_ANDROID_ID)) null else internalGetAndroidId()

    internal fun internalGetAndroidId(): String? {
        return Platform.androidId
    }

    /**
     * Always yields null, as do the three deprecated members that follow.
     */
    @Deprecated("v4.15.0")
    val deviceID: String?
        get() = null

    @Deprecated("v4.15.0")
    val mobileCountryCode: String?
        get() = null

    @Deprecated("v4.15.0")
    val mobileNetworkCode: String?
        get() = null

    @Deprecated("v4.15.0")
    fun getNetworkCountryIso(context: Context): String? {
        return null
    }

    val deviceModel: String?
        get() = if (getAgeGateU13(HW_IDS_DEVICE_MODEL)) null else Platform.deviceModel
    /**
     * The property getter already compiles to getDeviceModel on the JVM, so the function needs a
     * different JVM name to avoid a signature clash; Kotlin callers can use either form. The same
     * pattern repeats for OSVersion, OSVersionCode and country.
     */
    @JvmName("getDeviceModelFn") fun getDeviceModel() = deviceModel

    /**
     * getRealSize reports the full physical display, including areas taken by system bars, unlike
     * getDisplaySize below; a fresh Point is returned in both cases.
     */
    fun getRealDisplaySize(activity: Activity): Point {
        val deviceDisplay = Point()

        val display = activity.windowManager.defaultDisplay
        display.getRealSize(deviceDisplay)
        return Point(deviceDisplay.x, deviceDisplay.y)
    }

    /**
     * getSize reports the area available to the app, which can exclude system decoration such as a
     * navigation bar, so it can be smaller than getRealDisplaySize.
     */
    fun getDisplaySize(activity: Activity): Point {
        val deviceDisplay = Point()

        activity.windowManager.defaultDisplay.getSize(deviceDisplay)
        return Point(deviceDisplay.x, deviceDisplay.y)
    }

    fun getStatusBarHeight(context: Context): Int {
        var result = 0

        // IMPORTANT: tablet resolution has NO statusBarHeight
        val screenSize = context.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
        // Only the size bits of screenLayout are compared, so extra-large layouts always give 0
        // and every other size reads the system dimension.
        if (screenSize != android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // Looks up the framework's own status_bar_height dimension by name; an id of 0 means
            // it does not exist, and the result then stays 0.
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = context.resources.getDimensionPixelSize(resourceId)
            }
        }

        return result
    }

    val OSVersion: String?
        get() = Platform.osVersion
    @JvmName("getOSVersionFn") fun getOSVersion() = OSVersion

    val OSVersionCode: Int
        get() = Platform.osAPILevel
    @JvmName("getOSVersionCodeFn") fun getOSVersionCode() = OSVersionCode

    val country: String?
        get() = Platform.country
    @JvmName("getCountryFn") fun getCountry() = country

    val language: String?
        get() = Platform.language

    /**
     * Maps the platform language to a script- or region-qualified code through
     * getLanguageAddScriptCode, using the current default locale for the script and country.
     */
    val languageCode: String?
        get() = getLanguageAddScriptCode(language)

    /**
     * Tries three lookups in order, each against the fixed table: language-script, then
     * language_COUNTRY, then the bare language, returning the first hit that is not the
     * "exception" marker. Example: argLanguage "zh" on a zh-Hant-TW default locale builds
     * "zh-hant" and returns "zh-hant"; on zh_CN with no script, "zh-" misses, "zh_CN" gives
     * "zh-hans". A language absent from every step comes back unchanged.
     */
    fun getLanguageAddScriptCode(argLanguage: String?) : String? {
        val dataLanguageTable: JSONObject = try {
            JSONObject("{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}")
        } catch (e: JSONException) {
            Logger.w("[Android] getLanguageAddScriptCode() \ne: ${e.message}")

            // If the literal table cannot be parsed, the input is returned untouched, so callers
            // always get at least their own value back.
            return argLanguage
        }

        // Secondary table consulted only when the bare-language lookup hits the "exception"
        // marker; for "zh" with no usable script or country it turns the answer into "zh-hant".
        var dataExceptionLanguageTable: JSONObject? = null
        try {
            dataExceptionLanguageTable = JSONObject("{\"zh\":\"zh-hant\"}")
        } catch (e: JSONException) {
            Logger.w("[Android] getLanguageAddScriptCode() jsonDataExceptionLanguageTable\ne: ${e.message}")
        }

        // Lowercased with a fixed locale so the keys match regardless of the device's own case
        // rules; a null argument stays null here.
        val currentLanguage = argLanguage?.lowercase(Locale.US)

        val isoCountries = Locale.getISOCountries()
        var currentScriptCode: String? = null
        try {
            // A failure here leaves the script null, which lets the country fallback below supply
            // one.
            currentScriptCode = Locale.getDefault().script
        } catch (e: Exception) {
            e.stackTrace
        }

        // Uppercased so it matches the region half of keys such as "zh_TW".
        var currentCountryCode: String? = Locale.getDefault().country.uppercase(Locale.US)

        // A country outside the ISO list (for example an empty one) cannot be used as a region
        // key, so it is dropped; if no script was found, the lowercased value is tried as a script
        // instead.
        if (!Arrays.asList(*isoCountries).contains(currentCountryCode)) {
            if (currentScriptCode == null)
                currentScriptCode = currentCountryCode?.lowercase(Locale.US)
            currentCountryCode = null
        }

        // The script key is fully lowercased, so "Hant" becomes "zh-hant"; the "exception" marker
        // is skipped here so the later steps can still answer.
        currentScriptCode?.let { scriptCode ->
            val code = String.format("%s-%s", currentLanguage, scriptCode).lowercase(Locale.US)
            try {
                // A null fallback makes a missing key come back as null rather than an empty
                // string, which is what the null checks rely on.
                val result = dataLanguageTable.optString(code, null)

                if (result != null && "exception" != result) {
                    return result
                }
            } catch (e: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() scriptCode\ne: ${e.message}")
            }
        }

        // Only the country is uppercased and the language lowercased, so "zh" with "TW" forms
        // "zh_TW", matching the table's mixed-case keys.
        currentCountryCode?.let { countryCode ->
            val code = String.format("%s_%s", currentLanguage, countryCode)
            try {
                val result = dataLanguageTable.optString(code, null)
                if (result != null && "exception" != result) {
                    return result
                }
            } catch (e: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() countryCode\ne: ${e.message}")
            }
        }

        var result: String? = null
        try {
            // Bare-language lookup; for "zh" this returns "exception", for "en" it returns "en",
            // and for an unknown language it returns null.
            result = dataLanguageTable.optString(currentLanguage?.lowercase(Locale.US), null)
        } catch (e: Exception) {
            Logger.w("[Android] getLanguageAddScriptCode() currentLanguage\ne: ${e.message}")
        }

        result?.let { r ->
            var mappedLanguage: String? = null
            // The "exception" result is replaced from the secondary table; if that lookup also
            // fails, mappedLanguage stays null and the original argument is returned.
            if ("exception" == r) {
                if (dataExceptionLanguageTable != null) {
                    try {
                        mappedLanguage = dataExceptionLanguageTable.optString(currentLanguage?.lowercase(Locale.US), null)
                    } catch (e: Exception) {
                    }
                }
            } else
                mappedLanguage = r

            return mappedLanguage ?: argLanguage
        } ?: return argLanguage
    }

    /**
     * Holds the last value passed to updateAdvertisingId and stays null until one arrives.
     */
    private var advertisingId: String? = null

    fun getAdvertisingId(): String? {
        return if (getAgeGateU13(HW_IDS_ADVERTISING_ID)) null else advertisingId
    }

    private var isLimitAdTracking = false
    fun isLimitAdTracking(): Boolean {
        return if (getAgeGateU13(HW_IDS_IS_LIMIT_AD_TRACKING)) false else isLimitAdTracking
    }

    /**
     * A null argument leaves the stored value as it was, so each value can be updated on its own;
     * the method is synchronized on this object, while the two getters read the fields without
     * locking.
     */
    @Synchronized
    fun updateAdvertisingId(advertisingId: String?, isLimitAdTracking: Boolean?) {
        advertisingId?.let {
            this.advertisingId = it
        }

        isLimitAdTracking?.let {
            this.isLimitAdTracking = it
        }
    }

    /**
     * Replaces the system clipboard's primary clip with one plain-text item carrying the given
     * label.
     */
    fun copyToClipboard(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        clipboard.let {
            val clip = ClipData.newPlainText(label, text)
            it.setPrimaryClip(clip)
        }
    }

    val CPUType: String?
        get() = Platform.cpuType

    /**
     * Runs the emulator detector against the most recent activity at most once; the detected
     * emulator name is cached and returned, and an empty string is cached and returned when
     * nothing is detected or the detector throws.
     */
    fun isEmulator(): String? {

        if(cachedEmulatorResult != null) {
            return cachedEmulatorResult
        }
        else {
            return try {
                val detector = EmulatorDetector(HiveActivity.recentActivity)
                val result = detector.checkEmulator()
                if(result == null) {
                    cachedEmulatorResult = ""
                } else {
                    cachedEmulatorResult = result.emulatorName
                }
                result?.emulatorName ?: ""
            } catch (e: Exception) {
                cachedEmulatorResult = ""
                Logger.w(e.toString())
                ""
            }
        }
    }

    /**
     * Returns true when any listed su-related path exists, or, failing that, when launching an su
     * process succeeds.
     */
    fun isRooting() : Boolean {

        val filePaths: Array<String> = arrayOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/system/app/Superuser.apk",
                "/data/data/com.noshufou.android.su",
                "/sbin/su",
                "/system/bin/failsafe/su",
                "/system/sd/xbin/su",
                "/data/local/su",
                "/data/local/bin/su",
                "/data/local/xbin/su")
        var isRootingFiles: Boolean = false
        var idx: Int = 0

        // The non-short-circuit 'or' checks every path even after one is found.
        while (idx <= filePaths.lastIndex) {
            isRootingFiles = isRootingFiles or File(filePaths[idx]).exists()
            idx++
        }

        // only probe for su when none of the known files exist
        val isRootingProcess = if (isRootingFiles) false else try {
            // exec throws when no su executable can be started; on success the child process is
            // destroyed at once, since only its start matters.
            Runtime.getRuntime().exec("su").destroy()
            true
        } catch (e : Exception) {
            false
        }

        return isRootingFiles or isRootingProcess
    }

    val macAddress: String?
        @Deprecated("")
        get() = Platform.macAddress

    val mobileDeviceNumber: String?
        get() = if (getAgeGateU13(HW_IDS_MDN)) null else internalGetMobileDeviceNumber()

    fun internalGetMobileDeviceNumber(): String? {
        return Platform.mdn
    }

    /**
     * Finds the first public method, inherited ones included, whose name matches and invokes it
     * with a null receiver, so only static methods can succeed; overloads are not told apart by
     * parameter types.
     */
    fun invokeStaticMethod(className: String, methodName: String, objList: Array<Any?>?): Any? {
        try {
            // 클래스 정보 가져오기
            val clazz = Class.forName(className)

            // 클래스의 public 메소드들을 얻는다
            val methods = clazz.methods
            for (i in methods.indices) {
                if (methods[i].name == methodName) {
                    // A void method yields null; any other method yields its return value.
                    return if (methods[i].returnType.name == "void") {
                        methods[i].invoke(null, *objList.orEmpty())
                        null
                    } else methods[i].invoke(null, *objList.orEmpty())
                }
            }
        } catch (ex: Exception) {
            Logger.e("[Android] invokeStaticMethod()\ne: $ex")
        }
        // Reached both when no method of that name exists and after a logged exception, so an
        // empty string covers both cases.
        return ""
    }

    /**
     * map to JSON
     */
    fun mapToJSON(mapObject: Any?): Any? {
        // Recursively turns maps into JSONObject and iterables into JSONArray, passing every other
        // value through as-is. Example: mapOf("a" to listOf(1, 2)) becomes {"a":[1,2]}.
        var json: Any? = null
        try {
            if (mapObject is Map<*, *>) {
                json = JSONObject()
                for (key: Any? in (mapObject as Map<Any?, Any?>).keys) {
                    // Keys are stringified through the template, so a null key becomes "null" and
                    // two keys with the same string form overwrite each other.
                    json.put("$key", mapToJSON(mapObject[key]))
                }
            } else if (mapObject is Iterable<*>) {
                json = JSONArray()
                for (t: Any? in mapObject) {
                    json.put(mapToJSON(t))
                }
            } else {
                json = mapObject
            }
        } catch (e: Exception) {
            Logger.e("[Android] mapToJSON()\ne: ${e.message}")
            // Each recursive call catches its own failures, so a failing nested value becomes an
            // empty JSONObject in its slot while the rest of the structure is still built.
            json = JSONObject()
        }

        return json
    }

     /**
      * Inverse of mapToJSON: nested JSONObjects become maps and JSONArrays become lists,
      * recursively; the LinkedHashMap keeps the order in which keys() returned them.
      */
     fun jsonToMap(inputObj: JSONObject?): Map<String, Any> {
        val resultMap: MutableMap<String, Any> = LinkedHashMap()
        if (inputObj != null) {
            val iter: Iterator<String> = inputObj.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                // opt returns null only for a missing key; an explicit JSON null is the
                // JSONObject.NULL sentinel, which is not null and so is stored as-is.
                var value = inputObj.opt(key) ?: continue
                if (value is JSONArray) {
                    value = jsonToList(value)
                } else if (value is JSONObject) {
                    value = jsonToMap(value)
                }
                resultMap[key] = value
            }
        }
        return resultMap
    }

    /**
     * Builds a list in index order, converting nested arrays and objects the same way jsonToMap
     * does.
     */
    fun jsonToList(array: JSONArray?): List<Any?> {
        val list: MutableList<Any?> = ArrayList()
        if (array != null) {
            val size = array.length()
            if (size > 0) {
                for (i in 0 until size) {
                    // Skips entries that opt returns as null; JSON nulls arrive as JSONObject.NULL
                    // and are kept.
                    var value = array.opt(i) ?: continue
                    if (value is JSONArray) {
                        value = jsonToList(value)
                    } else if (value is JSONObject) {
                        value = jsonToMap(value)
                    }
                    list.add(value)
                }
            }
        }
        return list
    }

    /**
     *  @brief fieldToJson
     */
    @Suppress("UNCHECKED_CAST")
    fun fieldToJSON(obj : Any) : JSONObject {

        // Uses Kotlin reflection on the runtime class and reads only public member properties,
        // declared or inherited.
        val dataModel = JSONObject()
        val kClass = obj::class.java.kotlin

        kClass.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.forEach {
            try {
                val name = it.name
                val value = (it as KProperty1<Any, *>).get(obj)
                // Arrays, lists and other iterables are all written as a JSONArray: null elements
                // are dropped and DataModel elements are converted through their own toJSON, so
                // nested models serialize recursively.
                if(value is Array<*>) {

                    val subJsonArray = JSONArray()
                    for(subModel in value) {
                        subModel?.let {
                            if(it is DataModel) {
                                subJsonArray.put(it.toJSON())
                            } else {
                                subJsonArray.put(it)
                            }
                        }
                    }
                    try {
                        dataModel.put(name, subJsonArray)
                    } catch (e: JSONException) {
                    }
                }
                else if(value is List<*>) {
                    val subJsonArray = JSONArray()
                    for(subModel in value) {
                        subModel?.let {
                            if(it is DataModel) {
                                subJsonArray.put(it.toJSON())
                            } else {
                                subJsonArray.put(it)
                            }
                        }
                    }
                    try {
                        dataModel.put(name, subJsonArray)
                    } catch (e: JSONException) {
                    }
                }
                else if(value is Iterable<*>) {
                    val subJsonArray = JSONArray()
                    for(subModel in value) {
                        subModel?.let {
                            if(it is DataModel) {
                                subJsonArray.put(it.toJSON())
                            } else {
                                subJsonArray.put(it)
                            }
                        }
                    }
                    try {
                        dataModel.put(name, subJsonArray)
                    } catch (e: JSONException) {
                    }
                }
                else if(value is Enum<*>) {
                    try {
                        dataModel.put(name, value.name)
                    } catch (e: JSONException) {
                    }
                } else {
                    try {
                        // Enums were already written by name above; other values go in unchanged,
                        // and org.json removes the key instead of storing a null value.
                        dataModel.put(name, value)
                    } catch (e: JSONException) {
                    }
                }

            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fieldToJSON()\ne: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fieldToJSON()\ne: ${e.message}")
            }
        }

        return dataModel
    }

    /**
     *  @brief fieldToMap
     */
    @Suppress("UNCHECKED_CAST")
    fun fieldToMap(obj : Any) : Map<String, Any> {

        // A HashMap, so the property order of the object is not kept.
        val dataModel = HashMap<String, Any>()

        val kClass = obj::class.java.kotlin

        // Same property selection as fieldToJSON, but collections and arrays are stored as the
        // original objects rather than converted.
        kClass.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.forEach {
            try {
                val name = it.name
                val value = (it as KProperty1<Any, *>).get(obj)
                if(value is Array<*>) {
                    dataModel[name] = value
                }
                else if(value is List<*>) {
                    dataModel[name] = value
                }
                else if(value is Iterable<*>) {
                    dataModel[name] = value
                }
                else if(value is Enum<*>) {
                    dataModel[name] = value.name
                } else {
                    // Null-valued properties are left out, so a missing key in the result means
                    // the property was null.
                    value?.let {
                        dataModel[name] = it
                    }
                }

            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fieldToMap()\ne: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fieldToMap()\ne: ${e.message}")
            }
        }

        return dataModel

    }

    /**
     * @brief fromJSON
     */
    fun <T> fromJSON(json: JSONObject, returnType : Class<T>) : T? {

        // Stays null if the instance cannot be created, which is then returned at once.
        var responseModel : T? = null

        // declaredFields lists only fields of returnType itself, so inherited fields are never
        // filled.
        val fields = returnType.declaredFields

        try {
            // Requires an accessible no-argument constructor; otherwise the failure is logged and
            // null is returned.
            responseModel = returnType.newInstance()
        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromJSON()\ne: ${e.message}")
            return responseModel
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromJSON()\ne: ${e.message}")
            return responseModel
        }

        for (field in fields) {

            try {

                field.isAccessible = true

                val fieldName = field.name
                val value = json.opt(fieldName)
                val type = field.type

                // Fields with no key in the JSON keep whatever value the constructor gave them.
                if (!json.has(fieldName))
                    continue

                if (type.isArray) {

                    // A missing, non-array or empty JSON value leaves the field untouched; each
                    // element that cannot be stored in the component type is skipped, leaving that
                    // slot at its default.
                    val entries = json.optJSONArray(fieldName)

                    if (entries?.length() ?: 0 > 0) {
                        val array = java.lang.reflect.Array.newInstance(type.componentType, entries?.length() ?: 0)
                        val length = entries?.length() ?: 0
                        for (i in 0 until length) {
                            try {
                                java.lang.reflect.Array.set(array, i, entries?.get(i) as Any)
                            } catch (je: Exception) {

                            }
                        }

                        field.set(responseModel, array)
                    }
                }
                else if ((type.isAssignableFrom(List::class.java) || type.isAssignableFrom(ArrayList::class.java))) {

                    // This branch also matches any field whose type is a supertype of List, such
                    // as Collection or Any; elements are added as raw JSON values, so nested
                    // objects stay JSONObject.
                    val entries = json.optJSONArray(fieldName)

                    if (entries?.length() ?: 0 > 0) {
                        val arr = ArrayList<Any>()
                        val length = entries?.length() ?: 0
                        for (i in 0 until length) {
                            try {
                                arr.add(entries?.get(i) as Any)
                            } catch (je: JSONException) {

                            }
                        }

                        field.set(responseModel, arr)
                    }
                }
                else if (type.isEnum) {

                    // An enum field takes either an instance of the enum or a string matching a
                    // constant's exact name; any other value leaves the field unchanged.
                    if (type.isInstance(value))
                        field.set(responseModel, value)
                    else {
                        if ((value is String))
                            type.enumConstants.firstOrNull { (it as Enum<*>).name == value }?.let { field.set(responseModel, it) }
                    }
                }
                else if (type == java.lang.Boolean.TYPE) {
                    // Only primitive boolean fields use optBoolean, which also accepts the strings
                    // "true" and "false" and gives false for other values.
                    field.set(responseModel, json.optBoolean(fieldName))
                }
                else {
                    // All remaining types receive the raw JSON value; a type mismatch raises
                    // IllegalArgumentException, which is logged and leaves the field as it was.
                    field.set(responseModel, value)
                }

            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fromJSON()\ne: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fromJSON()\ne: ${e.message}")
            } catch (e: ClassCastException) {
                Logger.e("[Android] fromJSON()\ne: ${e.message}")
            }
        }

        return responseModel
    }

    /**
     *  @brief fromMap
     */
    fun <T> fromMap(mapData : Map<String, Any?>, returnType : Class<T>) : T? {

        // Same field rules as fromJSON, but read from a map, and with instantiation failures
        // caught by the outer handler, which also yields null.
        var responseModel : T? = null

        val fields = returnType.declaredFields

        try {

            responseModel = returnType.newInstance()

            for (field in fields) {

                try {
                    field.isAccessible = true

                    val fieldName = field.name
                    val type = field.type

                    if (!mapData.containsKey(fieldName))
                        continue

                    val value = mapData[fieldName]

                    // Only String[] fields are handled as arrays: a ready array is set directly,
                    // and a string is split on commas, so "a,b" gives ["a","b"].
                    if (type.isArray && type == Array<String>::class.java) {
                        when (value) {
                            is Array<*> -> {
                                field.set(responseModel, value)
                            }
                            is String -> {
                                field.set(responseModel, TextUtils.split(value, ","))
                            }
                            else -> {
                                // nothing
                            }
                        }
                    } else if (type.isEnum) {

                        if (type.isInstance(value))
                            field.set(responseModel , value)
                        else {
                            if (value is String)
                                type.enumConstants.firstOrNull { (it as Enum<*>).name == value }?.let { field.set(responseModel , it) }
                            else {
                                // nothing
                            }
                        }
                    }
                    else if (type == java.lang.Boolean.TYPE) {

                        // A primitive boolean field accepts a Boolean or a string; parseBoolean
                        // returns true only for "true", ignoring case, so "yes" sets false.
                        when (value) {
                            is Boolean -> {
                                field.set(responseModel , value)
                            }
                            is String -> {
                                field.set(responseModel , java.lang.Boolean.parseBoolean(value))
                            }
                            else -> {
                                // nothing
                            }
                        }
                    } else {
                        // Other values, including null, are set unchanged; incompatible ones throw
                        // IllegalArgumentException, which is logged and skipped for that field
                        // only.
                        field.set(responseModel, value)
                    }
                } catch (e: IllegalAccessException) {
                    Logger.e("[Android] fromMap()\ne: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    Logger.e("[Android] fromMap()\ne: ${e.message}")
                } catch (e: ClassCastException) {
                    Logger.e("[Android] fromMap()\ne: ${e.message}")
                }
            }

        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromMap()\ne: ${e.message}")
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromMap()\ne: ${e.message}")
        }

        return responseModel
    }

    /**
     * Bound to the main looper, so the timeout checks posted by executeAsync run on the main
     * thread.
     */
    private val mUiThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Read once when the object initializes to size the pool below; assigning it later does not
     * resize the pool.
     */
    var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    private var mExecutorService: ExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES)

    fun getExecutorService(): ExecutorService {
        return mExecutorService
    }

    /**
     * @brief Object To Bytes
     */
    fun serialize(obj : Any) : String? {

        try {
            val byteArrayOutputStream = ByteArrayOutputStream()

            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(obj)

            // The serialized bytes are read as a signed big-endian number and printed in base 16,
            // so the text can start with a minus sign when the first byte's high bit is set.
            return BigInteger(byteArrayOutputStream.toByteArray()).toString(16)
        }
        catch (e: Exception) {
            Logger.w("[Android] serialize()\ne: ${e.message}")
        }

        return null
    }

    /**
     *  @brief Bytes To Object
     */
    fun deserialize(hexString : String) : Any? {

        try {
            // Reverses serialize: parsing the hex text and calling toByteArray gives back the
            // two's-complement bytes the object stream reads. Any failure, including malformed
            // hex, is logged and yields null.
            val serializeData = BigInteger(hexString, 16).toByteArray()
            val byteArrayInputStream = ByteArrayInputStream(serializeData)
            val objectInputStream = ObjectInputStream(byteArrayInputStream)

            return objectInputStream.readObject()

        } catch (e: Exception) {
            Logger.w("[Android] deserialize()\ne: ${e.message}")
        }

        return null
    }

    /**
     *  @brief  메인 쓰레드에서 Runnable을 실행한다.
     *
     */
    fun runOnMainThread(r: Runnable) {

        // Runs the task synchronously when the caller is already on the main thread; otherwise it
        // is queued and runs later, so the caller must not depend on it having run on return.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            r.run()
        } else {
            Handler(Looper.getMainLooper()).post(r)
        }
    }

    /**
     *  @brief  Activity Task를 종료한다.
     *
     */
    fun finish() {

        // Resets lifecycle state first, then finishes every activity in the recent activity's task
        // affinity, then ends the process with status 0; exitProcess never returns.
        HiveLifecycle.onReset()

        ActivityCompat.finishAffinity(HiveActivity.recentActivity)

        exitProcess(0)
    }

    /**
     * Returns defaultValue for a null object, a missing key, or a value whose string form is
     * exactly "{}".
     */
    fun jsonOptString(jsonObject: JSONObject?, key: String, defaultValue: String): String {

        if(jsonObject == null) {
            return defaultValue
        }

        val result = jsonObject.optString(key, defaultValue)
        val value =  if (result == null) "" else result

        // an empty object string counts as no value
        if ("{}" == value) {
            return defaultValue
        } else {
            return value
        }
    }

    /**
     * @brief 위험 권한 그룹에 속한 권한을 하나라도 요청하고 있으면 true 반환.
    */
    @SuppressLint("InlinedApi")
    fun hasDangerousPermissions(context : Context): Boolean {

        var hasPermission = false
        val requestPermissions: Array<String>

        try {
            // Reads the app's own requested permissions; any failure reading them is logged and
            // reported as false.
            val info = context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            requestPermissions = info.requestedPermissions
        } catch (e: Exception) {
            Logger.w("[Android] hasDangerousPermissions()\ne: ${e.message}")
            return false
        }

        // The loop does not stop at the first match; each permission is checked and the flag only
        // ever turns from false to true.
        for (requestPermission in requestPermissions) {

            try {
                var isDangerous = false
                var pgi: PermissionGroupInfo? = null
                // Unknown permission names make getPermissionInfo throw; that permission is logged
                // and skipped without affecting the others.
                val pi = context.packageManager.getPermissionInfo(requestPermission, 0)

                pi?.let {
                    val group = it.group

                    if (group != null) {
                        // A permission counts as dangerous only when its group is one of the nine
                        // group names listed below; permissions with no group are ignored.
                        pgi = context.packageManager.getPermissionGroupInfo(group, 0)
                        pgi?.let {
                            if (
                                "android.permission-group.PHONE" == it.name ||
                                "android.permission-group.STORAGE" == it.name ||
                                "android.permission-group.CONTACTS" == it.name ||
                                "android.permission-group.MICROPHONE" == it.name ||
                                "android.permission-group.LOCATION" == it.name ||
                                "android.permission-group.CAMERA" == it.name ||
                                "android.permission-group.CALENDAR" == it.name ||
                                "android.permission-group.SMS" == it.name ||
                                "android.permission-group.SENSORS" == it.name
                            )
                            {
                                isDangerous = true
                            }
                        }
                    }
                }

                hasPermission = hasPermission or isDangerous
            } catch (e: Exception) {
                Logger.w("[Android] hasDangerousPermissions()\ne: ${e.message}")
            }

        }

        return hasPermission
    }

    fun <T> executeAsync(
        callable: Callable<T>,
        maxTimeout: Long,
        onTimeout: Runnable?
    ): Future<T>? {

        // Fires the timeout slightly early at 95 percent of maxTimeout: 10000 ms gives 9500 ms.
        val timeoutMillis = (maxTimeout * 0.95).toLong()

        val future = try {
            // Returns null when the pool refuses the task, for example after shutdown, and no
            // timeout is scheduled in that case.
            getExecutorService().submit(callable)
        } catch (e: Exception) {
            return null
        }


        // The check runs on the main thread after the delay; if the task is still running it is
        // cancelled with interruption and onTimeout runs on the main thread. A task that ignores
        // interrupts may keep running after the cancel.
        mUiThreadHandler.postDelayed({
            if (!future.isDone && !future.isCancelled) {
                future.cancel(true)
                onTimeout?.run()
            }
        }, timeoutMillis)

        return future
    }

    const val REQUEST_CODE_GPS_ERROR_DIALOG = 11442
    /**
     * Checks Google Play services against the default or a given minimum version, logs the status
     * text, and returns true only on SUCCESS.
     */
    fun isGooglePlayServicesAvailable(context: Context, show: Boolean = false, minApkVersion: Int = 0): Boolean {
        return try {
            val api = GoogleApiAvailability.getInstance()
            val result = if (minApkVersion == 0) {
                api.isGooglePlayServicesAvailable(context)
            } else {
                api.isGooglePlayServicesAvailable(context, minApkVersion)
            }
            val msg = api.getErrorString(result)
            Logger.d(TAG, "isGooglePlayServicesAvailable : $msg")

            when (result) {
                ConnectionResult.SUCCESS -> true
                ConnectionResult.SERVICE_MISSING,
                ConnectionResult.SERVICE_UPDATING,
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                ConnectionResult.SERVICE_DISABLED,
                ConnectionResult.SERVICE_INVALID -> {
                    // For the five error codes listed above, the resolution dialog is shown only
                    // when show is set and an activity is at hand, either the given context or the
                    // recent activity; an application context alone never shows it.
                    if (show) {
                        (
                                if (context is Activity) context
                                else if (HiveActivity.isActivityInitialized()) HiveActivity.recentActivity
                                else null // 다이얼로그를 띄우는 것은 ApplicationContext 만을 가지고 있는 상태에서는 하지 않습니다.
                                )?.run {
                                    runOnUiThread {
                                        api.getErrorDialog(this, result, REQUEST_CODE_GPS_ERROR_DIALOG)?.show()
                                    }
                                }
                    }
                    // Every non-success status returns false, whether or not a dialog was shown.
                    false
                }
                else -> false
            }
        } catch (e: NoClassDefFoundError) {
            // Raised when the Google Play services library is absent at runtime; this is treated
            // as unavailable rather than crashing the caller.
            Logger.w(TAG, "isGooglePlayServicesAvailable NoClassDefFoundError: ${e.message}")
            false
        } catch (e: Exception) {
            Logger.w(TAG, "isGooglePlayServicesAvailable Exception: ${e.message}")
            false
        }
    }
}
