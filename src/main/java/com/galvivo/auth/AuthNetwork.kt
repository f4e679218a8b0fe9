package com.galvivo.auth

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.prilerex.hiveprotocol.logincenter.Login
import com.prilerex.hiveprotocol.logincenter.Update
import org.json.JSONArray

/** The v1 sign-in's server calls, each built for the caller to request. */
object AuthNetwork {
    /** The game's (and its server's) maintenance notice, in the game's language. */
    fun getNotice() = Protocol<GetNotice>().apply {
        setParam(HiveKeys.KEY_appid, Configuration.appId)
        setParam(HiveKeys.KEY_server_id, Configuration.serverId)
        setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
    }

    object LoginCenter {
        /** uid and session are what the web login page signed in. */
        fun login(uid: String, did: String, session: String) = Protocol<Login>().apply {
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_did, did)
            setParam(HiveKeys.KEY_uid, uid)
            setParam(HiveKeys.KEY_uid_sessionkey, session)
        }

        fun guestLogin(did: String) = Protocol<GuestLogin>().apply {
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_did, did)
        }

        /** sessionKey is the one the last login gave the account. */
        fun update(uid: String, did: String, sessionKey: String?) = Protocol<Update>().apply {
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_did, did)
            setParam(HiveKeys.KEY_uid, uid)
            setParam(HiveKeys.KEY_vid_sessionkey, sessionKey)
        }

        fun getVid(uidList: ArrayList<String>) = Protocol<GetVid>().apply {
            setParam("uid_list", JSONArray(uidList))
        }
    }
}
