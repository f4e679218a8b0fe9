package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.socialapi.FriendsGetList
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import org.json.JSONArray

/**
 * The Hive social API: what each call is sent to say who asks, the user of the session, its friends and the profile lookup.
 */
object HiveGraph {
    /** The app, the device and the Hive user the social web login signed in (also posted to the social web pages as its cookies). */
    fun getDefaultData(): Map<String, Any?> = mapOf(
        HiveKeys.KEY_appid.value to Configuration.appId,
        HiveKeys.KEY_did.value to Property.INSTANCE.getValue(AuthKeys.DID),
        HiveKeys.KEY_uid.value to Property.INSTANCE.getValue(SocialKeys.UID),
        HiveKeys.KEY_uid_sessionkey.value to Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN),
    )

    /**
     * The profiles of uids, asked on the calling thread; callback hears 0 and the users the
     * server gave, or -1 when the call failed.
     */
    fun profileGetUserEx(uids: List<String>, callback: (Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val api = social<ProfileGetUser>().apply { setParam("uid_list", JSONArray(uids)) }.request()
        callback(if (api.response.isSuccess) 0 else -1, api, api.response.users)
    }

    /** The user of the session, asked on a worker thread; callback runs there. */
    fun userMeEx(callback: (UserMeEx) -> Unit) = social<UserMeEx>().request(callback)

    /** The friends of the session's user (a profile with its uid each), asked on a worker thread; callback runs there. */
    fun friendsGetList(callback: (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit) = social<FriendsGetList>().request { api ->
        val result = if (api.response.isSuccess) ResultAPI() else ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
        callback(result, api.response.uids.mapTo(ArrayList()) { uid -> SocialHive.ProfileHive().apply { this.uid = uid } })
    }

    /** A request that says who asks. */
    private inline fun <reified T : ProtocolApi<*>> social() =
        Protocol<T>().apply { getDefaultData().forEach { (key, value) -> setParam(key, value) } }
}
