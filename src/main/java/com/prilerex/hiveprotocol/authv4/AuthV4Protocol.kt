package com.prilerex.hiveprotocol.authv4

import com.galvivo.AuthV4
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.activeuser.maintenanceInfo
import com.prilerex.hiveprotocol.objects
import com.prilerex.hiveprotocol.strings
import org.json.JSONObject

/** Sign-in setup: the device id the server issues or confirms, the country it places the device in, and whether that country is blocked. */
class Setup : ProtocolApi<Setup.SetupResponse>(SetupResponse()) {
    override val url get() = "${UrlManager.server}/authv4/setup"

    class SetupResponse : ProtocolResponse() {
        var did = ""
        var hiveCountry = ""
        var blocked = false

        override fun parse(json: JSONObject): Boolean {
            did = json.optString("did")
            hiveCountry = json.optString("hive_country")
            blocked = json.optBoolean("blocked")
            return super.parse(json)
        }
    }
}

/** The maintenance notices of the game, or of one of its servers when a server id is sent. */
class Maintenance : ProtocolApi<Maintenance.MaintenanceResponse>(MaintenanceResponse()) {
    override val url get() = "${UrlManager.server}/authv4/maintenance"

    class MaintenanceResponse : ProtocolResponse() {
        val maintenance = ArrayList<AuthV4.AuthV4MaintenanceInfo>()

        override fun parse(json: JSONObject): Boolean {
            json.optJSONArray("maintenance").objects().mapTo(maintenance) { maintenanceInfo(it, AuthV4::AuthV4MaintenanceInfo) }
            return super.parse(json)
        }
    }
}

/** The IdPs the game's players may sign in with in their country, and each IdP's metadata. */
class IdpList : ProtocolApi<IdpList.IdpListResponse>(IdpListResponse()) {
    override val url get() = "${UrlManager.server}/authv4/idp"

    class IdpListResponse : ProtocolResponse() {
        val idp = ArrayList<AuthV4.ProviderType>()
        var metadata = JSONObject()

        override fun parse(json: JSONObject): Boolean {
            json.optJSONArray("idp").strings().mapNotNullTo(idp) { name -> AuthV4.ProviderType.entries.firstOrNull { it.value == name } }
            metadata = json.optJSONObject("metadata") ?: JSONObject()
            return super.parse(json)
        }
    }
}
