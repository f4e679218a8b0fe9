/*
 * Provides standalone Android and JSON helpers. Activity launches catch any failure, log it as a
 * warning through Logger and hand it to an optional callback instead of throwing. Other helpers
 * copy a configuration into a new context, read a Java-serialized map from bytes, and read JSON
 * values as nullable strings or booleans. The two similar functions compare JSON structurally and
 * call each other for nested values. The last pair converts a UUID to 16 bytes and back.
 */
package com.prilerex.hivecore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.nio.ByteBuffer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any Throwable from startActivity, such as ActivityNotFoundException, is caught here, so the
 * caller never sees an exception and learns of failure only through the callback.
 */
fun Context.startActivityCatching(intent: Intent, function: ((Throwable) -> Unit)? = null) {
    runCatching {
        this@startActivityCatching.startActivity(intent)
    }.onFailure {
        Logger.coreLog("startActivityCatching exception: $it", Logger.LogType.Warning)
        function?.invoke(it)
    }
}

fun Activity.startActivityForResultCatching(
    intent: Intent,
    requestCode: Int,
    function: ((Throwable) -> Unit)? = null
) {
    runCatching {
        this@startActivityForResultCatching.startActivityForResult(intent, requestCode)
    }.onFailure {
        Logger.coreLog("startActivityForResultCatching exception: $it", Logger.LogType.Warning)
        function?.invoke(it)
    }
}

/**
 * Same as the extension form, but with no failure callback, so a failure is only logged.
 */
fun startActivityForResultCatching(activity: Activity, intent: Intent, requestCode: Int) =
    activity.startActivityForResultCatching(intent, requestCode)

/**
 * 通过 createConfigurationContext() 创建一个新的本地化后的 context
 * 调用 resources 的相关方法
 */
val Activity.resourceContext: Context
    get() {
        // Copying the configuration means the new context starts with the same settings without
        // sharing the activity's Configuration object; each access creates a new context.
        val configuration = Configuration(resources.configuration)
        return createConfigurationContext(configuration)
    }

/**
 * Reads exactly one serialized object. The result is null if the bytes are not a valid stream,
 * reading fails, or the object is not a MutableMap. Key and value types are not checked, so a
 * mismatch shows up later where an entry is used.
 */
fun <K, V> ByteArray.toMutableMap(): MutableMap<K, V>? {
    return runCatching {
        ObjectInputStream(ByteArrayInputStream(this)).use { objectInput ->
            @Suppress("UNCHECKED_CAST")
            objectInput.readObject() as? MutableMap<K, V>
        }
    }.onFailure {
        Logger.coreLog("ByteArray.toMutableMap() exception\n${it.message}")
    }.getOrNull()
}

/**
 * JSONObject 根据name获取string
 */
fun JSONObject.optStringOrNull(name: String): String? {
    // A missing key gives null from opt, and an explicit JSON null gives JSONObject.NULL, so both
    // become Kotlin null. Any other value is stringified; for example, the number 5 becomes "5".
    val optValue = opt(name)
    if (optValue == null || optValue == JSONObject.NULL) {
        return null
    }
    return optValue.toString()
}

/**
 * JSONObject 根据name获取boolean
 */
fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    // Accepts a boolean or a string in any case, such as "TRUE" or "False". Anything else,
    // including 1 or "yes", gives null.
    return when (opt(name)?.toString()?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * Any exception inside, or an argument that is not a JSONObject, yields false. Because runCatching
 * is inline, each return false leaves this function directly.
 */
fun JSONObject.similar(other: Any?): Boolean {
    return kotlin.runCatching {
        when (other) {
            !is JSONObject -> false
            else -> {
                // Equal lengths, together with every key of this object being present in other,
                // mean the two key sets are the same.
                if (length() != other.length()) {
                    false
                } else {
                    val iterator = this.keys()
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        if (!other.has(next)) {
                            return false
                        } else {
                            val currentVal: Any? = get(next)
                            val otherVal: Any? = other.get(next)
                            when (currentVal) {
                                is JSONObject -> {
                                    if (!currentVal.similar(otherVal)) {
                                        return false
                                    }
                                }

                                is JSONArray -> {
                                    if (!currentVal.similar(otherVal)) {
                                        return false
                                    }
                                }

                                is Number -> {
                                    if (otherVal !is Number) {
                                        return false
                                    } else {
                                        // Numbers are compared as doubles, so 2 and 2.0 match. 2
                                        // and "2" do not match, because the string is not a
                                        // Number.
                                        if (currentVal.toDouble() != otherVal.toDouble()) {
                                            return false
                                        }
                                    }
                                }

                                else -> {
                                    // Strings, booleans and JSONObject.NULL are compared with
                                    // equals.
                                    if (currentVal != otherVal) {
                                        return false
                                    }
                                }
                            }
                        }
                    }
                    true
                }
            }
        }
    }.getOrNull() ?: false
}

/**
 * Compares element by element, so order matters: [1,2] differs from [2,1]. Elements that are not
 * equal fall through to the same type rules as the object version.
 */
@Suppress("KotlinConstantConditions")
fun JSONArray.similar(other: Any?): Boolean {
    return kotlin.runCatching {
        when (other) {
            !is JSONArray -> false
            else -> {
                if (length() != other.length()) {
                    false
                } else {
                    for (i in 0 until this.length()) {
                        val valueThis: Any? = get(i)
                        val valueOther: Any? = other.get(i)
                        if (valueThis == valueOther) {
                            continue
                        } else {
                            when (valueThis) {
                                is JSONObject -> {
                                    if (!valueThis.similar(valueOther)) {
                                        return false
                                    }
                                }

                                is JSONArray -> {
                                    if (!valueThis.similar(valueOther)) {
                                        return false
                                    }
                                }

                                is Number -> {
                                    if (valueOther !is Number) {
                                        return false
                                    } else {
                                        if (valueThis.toDouble() != valueOther.toDouble()) {
                                            return false
                                        }
                                    }
                                }

                                else -> {
                                    if (valueThis != valueOther) {
                                        return false
                                    }
                                }
                            }
                        }
                    }

                    true
                }
            }
        }
    }.getOrNull() ?: false
}

/**
 * Writes the most significant long first, in ByteBuffer's default big-endian order, giving 16
 * bytes; asUuid reads them back in the same order.
 */
fun UUID.asBytes(): ByteArray {
    val bb: ByteBuffer = ByteBuffer.wrap(ByteArray(16))
    bb.putLong(this.mostSignificantBits)
    bb.putLong(this.leastSignificantBits)
    return bb.array()
}

/**
 * Only the first 16 bytes are read, and any extra bytes are ignored. A shorter array makes the
 * read throw BufferUnderflowException.
 */
fun ByteArray.asUuid(): UUID {
    val bb: ByteBuffer = ByteBuffer.wrap(this)
    val high: Long = bb.long
    val low: Long = bb.long
    return UUID(high, low)
}
