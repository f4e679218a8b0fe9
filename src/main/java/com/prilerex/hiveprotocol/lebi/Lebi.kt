package com.prilerex.hiveprotocol.lebi

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * The Lebi store's API on the game's server: one URL, the body's "api" names the call. Every answer carries
 * "result" (0 success) and "msg"; the caller reads the rest of the answer itself.
 */
class Lebi : ProtocolApi<Lebi.LebiResponse>(LebiResponse()) {
    override val url get() = "${UrlManager.server}/lebi"

    class LebiResponse : ProtocolResponse() {
        /** The server's result code; -1 while no answer was read (transport failure). */
        var lebiResult = -1
            private set
        var lebiResultMsg = ""
            private set
        var json = JSONObject()
            private set

        override fun parse(json: JSONObject): Boolean {
            lebiResult = json.getInt("result")
            lebiResultMsg = json.optString("msg")
            this.json = json
            return lebiResult == 0
        }
    }
}
