package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.HiveInitParam
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.IdpList
import com.prilerex.hiveprotocol.authv4.Maintenance
import com.prilerex.hiveprotocol.authv4.Setup
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

// The steps of AuthV4ImplSetup.kt's setup.

internal fun onAlreadyInitialized(listener: AuthV4.AuthV4SetupListener) = listener.onAuthV4Setup(
    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadyInitialized, "The SDK was initialized with the v1 API."), false, null, null
)

internal fun onSetupInProgress(listener: AuthV4.AuthV4SetupListener) = listener.onAuthV4Setup(
    ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4SetupInProgress, "Setup is in progress."), false, null, null
)

/** The setup's end: setup is no longer in progress, and listener hears the result on the main thread. */
internal fun createSetupCallback(caller: String, listener: AuthV4.AuthV4SetupListener) =
    AuthV4.AuthV4SetupListener { result, isAutoSignIn, did, providerTypeList ->
        AuthV4Impl.internalAuthV4SetupListener = null
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, caller, result.toString())
            listener.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
        }
    }

/**
 * Reads the game's res/xml/hive_config.xml: the root's appId, zone, serverId and gameLanguage go
 * to Configuration, its providers section to ConfigurationImpl.hiveInitParam (handed to
 * HiveLifecycle when setup ends). Without a config or an app id, setup ends here.
 */
internal fun parseXml(@Suppress("UNUSED_PARAMETER") listener: AuthV4.AuthV4SetupListener): Boolean {
    val context = HiveCoreInitializer.initContext
    val config = runCatching {
        context.resources.getXml(context.resources.getIdentifier("hive_config", "xml", context.packageName)).use { parser ->
            while (parser.next() != XmlPullParser.START_TAG) continue
            parser.readElement()
        }
    }.onFailure { LoggerImpl.w(AuthV4.TAG, "hive_config.xml: $it") }.getOrNull()

    val appId = config?.optString("@appId").orEmpty()
    if (appId.isBlank()) {
        AuthV4Impl.endSetup(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConfig, "hive_config.xml with an appId is needed."))
        return false
    }
    Configuration.appId = appId
    Configuration.ZoneType.entries.firstOrNull { it.value == config!!.optString("@zone") }?.let { Configuration.zone = it }
    Configuration.serverId = config!!.optString("@serverId", Configuration.serverId)
    Configuration.gameLanguage = config.optString("@gameLanguage", Configuration.gameLanguage)
    ConfigurationImpl.hiveInitParam = HiveInitParam(config.optJSONObject("providers") ?: JSONObject())
    return true
}

/** An element as JSON: its attributes under "@name", its child elements under their tags (an array when a tag repeats). */
private fun XmlPullParser.readElement(): JSONObject {
    val json = JSONObject()
    for (i in 0 until attributeCount) json.put("@${getAttributeName(i)}", getAttributeValue(i))
    while (next() != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType != XmlPullParser.START_TAG) continue
        val tag = name
        val child = readElement()
        when (val earlier = json.opt(tag)) {
            null -> json.put(tag, child)
            is JSONArray -> earlier.put(child)
            else -> json.put(tag, JSONArray().put(earlier).put(child))
        }
    }
    return json
}

internal fun notifySetupListener(listener: AuthV4.AuthV4SetupListener) =
    LoggerImpl.apiCalledLog(AuthV4.TAG, "setup(${listener.javaClass.name}) appId=${Configuration.appId} zone=${Configuration.zone.value} serverId=${Configuration.serverId}")

/** Loads the property store from disk off the main thread. */
internal fun loadIoResources() {
    Property.INSTANCE.getValue(AuthV4Keys.DID)
}

internal fun getMetaDataFlow(): Setup = Protocol<Setup>().apply {
    setParam(HiveKeys.KEY_appid, Configuration.appId)
    setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
    setParam(HiveKeys.KEY_country, Android.getCountry())
    setParam(HiveKeys.KEY_os, Platform.getPlatform())
    setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
}.request()

/** The game's own maintenance notices. */
internal fun getAgreementFlow(): Maintenance = maintenance(null)

/** The game server's maintenance notices. */
internal fun integrationFlow(): Maintenance = maintenance(Configuration.serverId)

private fun maintenance(serverId: String?) = Protocol<Maintenance>().apply {
    setParam(HiveKeys.KEY_appid, Configuration.appId)
    setParam(HiveKeys.KEY_server_id, serverId)
    setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
}.request()

internal fun idpFlow(): IdpList = Protocol<IdpList>().apply {
    setParam(HiveKeys.KEY_appid, Configuration.appId)
    setParam(HiveKeys.KEY_country, Android.getCountry())
}.request()

/** Writes what setup stored (the device id) to disk. */
internal fun loadProvisionIntegration() {
    Property.INSTANCE.writeProperties()
}
