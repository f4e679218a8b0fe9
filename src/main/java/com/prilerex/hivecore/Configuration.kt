package com.prilerex.hivecore

import java.util.TimeZone

/**
 * Process-wide SDK settings. Each value has this one home; the other configuration objects read
 * it from here.
 */
object Configuration {

    enum class ZoneType(val value: String) { SANDBOX("sandbox"), REAL("real") }

    var zone = ZoneType.REAL
    @JvmName("getZoneFn") fun getZone() = zone

    var sdkVersion = ""

    var appId = ""
    @JvmName("getAppIdFn") fun getAppId() = appId

    var gameLanguage = "en"
    @JvmName("getGameLanguageFn") fun getGameLanguage() = gameLanguage

    var minGooglePlayServices = 0
    @JvmName("getMinGooglePlayServicesFn") fun getMinGooglePlayServices() = minGooglePlayServices

    var hiveCountry = ""
    var serverId = ""
    var analyticsId: String? = null
    var timezone: String? = TimeZone.getDefault().id
    var appindex = 0

    var ageGateU13 = false

    var connectTimeoutSeconds = 15

    /** The game's app id and the player's open id at vivo (the vivo store's payments and missed orders). */
    var chinaMarketVivoAppId = ""
    var chinaMarketVivoOpenId = ""
}
