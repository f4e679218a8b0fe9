package com.galvivo.configuration

import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import org.json.JSONObject

/**
 * The SDK's internal view of the settings; shared values are kept in hivecore's Configuration.
 */
object ConfigurationImpl {
    enum class HiveTheme(val value: String) { Light("light"), Dark("dark") }

    val appId: String get() = Configuration.appId
    @JvmName("getAppIdFn") fun getAppId() = appId

    val hiveLanguage: String get() = Configuration.gameLanguage
    @JvmName("getHiveLanguageFn") fun getHiveLanguage() = hiveLanguage

    val hiveCountry: String get() = Configuration.hiveCountry
    val serverId: String get() = Configuration.serverId
    val ageGateU13: Boolean get() = Configuration.ageGateU13

    var hiveTheme = HiveTheme.Light
    var deferredDeeplinkInfo: String? = null

    /** The game's config as sign-in setup read it; null before setup. */
    var hiveInitParam: HiveInitParam? = null

    /** The section of the providers config named key; empty when there is none. */
    fun getProviderFromHiveConfig(key: String): JSONObject =
        HiveLifecycle.hiveConfigProviders?.optJSONObject(key) ?: JSONObject()
}
