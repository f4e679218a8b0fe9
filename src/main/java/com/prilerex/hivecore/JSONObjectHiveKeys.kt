package com.prilerex.hivecore

import com.galvivo.base.Android
import org.json.JSONException
import org.json.JSONObject

/**
 * Puts under the key's wire name; a null value removes the key, as org.json does.
 */
fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = put(key.value, value)

/**
 * Puts the client info: the app, the SDK and the device it runs on. Each caller then puts the
 * fields of its own request, which take the place of these under the same key.
 */
fun JSONObject.putCI(): JSONObject = apply {
    put(HiveKeys.KEY_appid, Configuration.appId)
    put(HiveKeys.KEY_app_version, Android.appVersion)
    put(HiveKeys.KEY_app_versioncode, Android.appVersionCode)
    put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
    put(HiveKeys.KEY_os, Platform.getPlatform())
    put(HiveKeys.KEY_os_version, Android.OSVersion)
    put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
    put(HiveKeys.KEY_device_model, Android.deviceModel)
    put(HiveKeys.KEY_country, Android.country)
    put(HiveKeys.KEY_device_language, Android.language)
    put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
}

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
