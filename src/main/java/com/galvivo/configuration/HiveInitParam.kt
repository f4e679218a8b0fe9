package com.galvivo.configuration

import org.json.JSONObject

/**
 * The providers section of the game's hive_config.xml, as sign-in setup read it (each provider's
 * attributes under "@name"), and the metadata the server's IdP list gave each IdP.
 */
class HiveInitParam(val providers: JSONObject) {
    var idpMetadata = JSONObject()

    /** The value under key in the config's section of the IdP, or defaultValue. */
    fun getIdpFromIdpMeta(idpName: String, key: String, defaultValue: String): String? =
        providers.optJSONObject(idpName)?.optString(key, defaultValue) ?: defaultValue

    /** The value under key in the server's metadata of the IdP, or defaultValue. */
    fun getIdpFromIdpMetadata(idpName: String, key: String, defaultValue: String): String? =
        idpMetadata.optJSONObject(idpName)?.optString(key, defaultValue) ?: defaultValue
}
