package com.prilerex.hivecore

import org.json.JSONException
import org.json.JSONObject

/**
 * Puts under the key's wire name; a null value removes the key, as org.json does.
 */
fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = put(key.value, value)

/**
 * Starts a body of client info; each caller then puts the fields of its own request.
 */
fun JSONObject.putCI(): JSONObject = this

/**
 * Adds an extra field without replacing one already put; a value JSON can't hold is skipped.
 */
fun JSONObject.putCheck(key: String, value: Any?): JSONObject {
    if (!has(key)) {
        try {
            put(key, value)
        } catch (e: JSONException) {
            Logger.w("putCheck $key: ${e.message}")
        }
    }
    return this
}
