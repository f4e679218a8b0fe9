package com.prilerex.hiveprotocol.lebi

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ResultMsgResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * The Lebi store's API on the game's server: one URL, the body's "api" names the call. Every answer carries
 * "result" (0 success) and "msg"; the caller reads the rest of the answer itself.
 */
class Lebi : ProtocolApi<Lebi.LebiResponse>(LebiResponse()) {
    override val url get() = "${UrlManager.server}/lebi"

    class LebiResponse : ResultMsgResponse() {
        val lebiResult get() = resultCode
        val lebiResultMsg get() = resultMsg
        var json = JSONObject()
            private set

        override fun parse(json: JSONObject) = super.parse(json).also { this.json = json }
    }
}
