package com.prilerex.hiveprotocol.activeuser

import com.galvivo.Auth
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** The maintenance notice of the game, or of its server when a server id is sent; none when it is open. */
class GetNotice : ProtocolApi<GetNotice.GetNoticeResponse>(GetNoticeResponse()) {
    override val url get() = "${UrlManager.server}/activeuser/notice"

    class GetNoticeResponse : ProtocolResponse() {
        var notice: Auth.AuthMaintenanceInfo? = null

        override fun parse(json: JSONObject): Boolean {
            notice = json.optJSONObject("notice")?.let(::maintenanceInfo)
            return super.parse(json)
        }
    }

    override fun toString() = response.notice?.let { "${it.title}: ${it.message}" } ?: "no notice"
}

/** A popup's text, button, page and countdown as the server sends them; an unknown button is EXIT. */
internal fun maintenanceInfo(json: JSONObject) = maintenanceInfo(json, Auth::AuthMaintenanceInfo)

/** The same, built by info: sign-in v4 popups have their own type. */
internal fun <T> maintenanceInfo(json: JSONObject, info: (String, String, Auth.AuthMaintenanceActionType, String, Int) -> T) = info(
    json.optString("title"), json.optString("message"),
    Auth.AuthMaintenanceActionType.entries.firstOrNull { it.name == json.optString("action") } ?: Auth.AuthMaintenanceActionType.EXIT,
    json.optString("url"), json.optInt("remaining_time")
)
