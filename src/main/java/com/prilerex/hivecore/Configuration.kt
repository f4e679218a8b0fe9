package com.prilerex.hivecore

import com.galvivo.IAPV4
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv4.IAPV4Impl
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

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

    private const val ANALYTICS_ID = "analytics.id"

    /** The id analytics knows this install by: made at its first use and kept in Property under ANALYTICS_ID. */
    val analyticsId: String
        @Synchronized get() = Property.INSTANCE.getValue(ANALYTICS_ID) ?: UUID.randomUUID().toString().also {
            Property.INSTANCE.setValue(ANALYTICS_ID, it)
            Property.INSTANCE.writeProperties()
        }

    var timezone: String? = TimeZone.getDefault().id
    var appindex = 0

    var ageGateU13 = false

    var connectTimeoutSeconds = 15

    /** The game runs in Facebook's cloud: the IAP server's market list chose the Facebook cloud game store for it. */
    val isRunningInFacebookCloud get() = IAPV4Impl.selectedMarket == IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME.value

    /** The app's metadata as sign-in setup got it from the server (the IdP list's); null before setup. */
    fun getMetaData(): JSONObject? = ConfigurationImpl.hiveInitParam?.idpMetadata

    /** The game's community page: communityUrl of the hive provider in hive_config.xml; "" when not set. */
    fun getHiveCommunityUrl(): String = ConfigurationImpl.hiveInitParam?.getIdpFromIdpMeta("hive", "@communityUrl", "").orEmpty()

    /** The game's app id and the player's open id at vivo (the vivo store's payments and missed orders). */
    var chinaMarketVivoAppId = ""
    var chinaMarketVivoOpenId = ""
}
