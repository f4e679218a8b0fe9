package com.prilerex.hiveprotocol.logincenter

import com.galvivo.Auth
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.activeuser.maintenanceInfo
import com.prilerex.hiveprotocol.strings
import org.json.JSONObject

/**
 * What the login centre answers a login: the account's (Login, Update) or the guest's
 * (GuestLogin) vid and session key, and the popup it shows a blacklisted user (null: none).
 */
class LoginCenterResponse : ProtocolResponse() {
    var accountVid: String? = null
    var accountSessionkey: String? = null
    var guestVid: String? = null
    var guestSessionkey: String? = null
    var blacklist: Auth.AuthMaintenanceInfo? = null

    override fun parse(json: JSONObject): Boolean {
        accountVid = json.optString("account_vid", null)
        accountSessionkey = json.optString("account_sessionkey", null)
        guestVid = json.optString("guest_vid", null)
        guestSessionkey = json.optString("guest_sessionkey", null)
        blacklist = json.optJSONObject("blacklist")?.let(::maintenanceInfo)
        return super.parse(json)
    }
}

/** The account of the Hive account the web login page signed in. */
class Login : ProtocolApi<LoginCenterResponse>(LoginCenterResponse()) {
    override val url get() = "${UrlManager.server}/logincenter/login"
}

/** The device's guest; a device first seen gets one. */
class GuestLogin : ProtocolApi<LoginCenterResponse>(LoginCenterResponse()) {
    override val url get() = "${UrlManager.server}/logincenter/guest"
}

/** A signed-in account signed in again with the session key it holds: a new one. */
class Update : ProtocolApi<LoginCenterResponse>(LoginCenterResponse()) {
    override val url get() = "${UrlManager.server}/logincenter/update"
}

/** The vids of Hive accounts by uid, in the order sent ("" for an unknown uid). */
class GetVid : ProtocolApi<GetVid.GetVidResponse>(GetVidResponse()) {
    override val url get() = "${UrlManager.server}/logincenter/vid"

    class GetVidResponse : ProtocolResponse() {
        val vidList = ArrayList<String>()

        override fun parse(json: JSONObject): Boolean {
            vidList += json.optJSONArray("vid_list").strings()
            return super.parse(json)
        }
    }
}
