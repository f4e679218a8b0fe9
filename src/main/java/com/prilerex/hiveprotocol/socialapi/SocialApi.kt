package com.prilerex.hiveprotocol.socialapi

import com.galvivo.SocialHive
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.objects
import com.prilerex.hiveprotocol.strings
import org.json.JSONObject

/** The Hive user (uid, vid) the social session sent belongs to; the server's message when it refused it. */
class UserMeEx : ProtocolApi<UserMeEx.UserMeExResponse>(UserMeExResponse()) {
    override val url get() = "${UrlManager.server}/social/user/me"

    class UserMeExResponse : ProtocolResponse() {
        var errorMsg: String? = null
        var uid: String? = null
        var vid: String? = null

        override fun parse(json: JSONObject): Boolean {
            errorMsg = json.optString("message", null)
            uid = json.optString("uid", null)
            vid = json.optString("vid", null)
            return super.parse(json)
        }
    }
}

/** The profiles (name, image) of the uids sent (uid_list) that the session's user may see. */
class ProfileGetUser : ProtocolApi<ProfileGetUser.ProfileGetUserResponse>(ProfileGetUserResponse()) {
    override val url get() = "${UrlManager.server}/social/profile/get_user"

    class ProfileGetUserResponse : ProtocolResponse() {
        val users = ArrayList<SocialHive.ProfileGetUser>()

        override fun parse(json: JSONObject): Boolean {
            json.optJSONArray("users").objects().mapTo(users) {
                SocialHive.ProfileGetUser(it.optString("uid"), it.optString("profile_img"), it.optString("profile_name"))
            }
            return super.parse(json)
        }
    }
}

/** The uids of the friends of the session's user. */
class FriendsGetList : ProtocolApi<FriendsGetList.FriendsGetListResponse>(FriendsGetListResponse()) {
    override val url get() = "${UrlManager.server}/social/friends/get_list"

    class FriendsGetListResponse : ProtocolResponse() {
        val uids = ArrayList<String>()

        override fun parse(json: JSONObject): Boolean {
            uids += json.optJSONArray("uid_list").strings()
            return super.parse(json)
        }
    }
}
