package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.SocialHive
import com.prilerex.hiveprotocol.UrlManager
import kotlin.math.min

/**
 * The Hive social service: its dialog pages, my profile and my friends', and the state its dialog
 * and profile calls share.
 */
object SocialHiveImpl {
    /** Which login page the social dialog shows. */
    enum class AuthLoginWebviewType { HIVE, PGS }

    /** Whether the Hive login page offers a guest login (posted as is_show_guest). */
    private var guestLoginButton = false

    fun getGuestLoginButton() = guestLoginButton
    fun setGuestLoginButton(show: Boolean) { guestLoginButton = show }

    /** Page number page of uids, pageSize each; a page past the end is empty. */
    fun getPagedUidList(uids: Array<String>, page: Int, pageSize: Int): List<String> {
        val from = min(page * pageSize, uids.size)
        return uids.asList().subList(from, min(from + pageSize, uids.size))
    }

    /** The customer centre's page of type, shown at once over the game. */
    fun showHiveDialog(type: SocialHive.HiveDialogType, listener: SocialHive.ShowHiveDialogDataListener) =
        SocialDialog(HiveActivity.recentActivity, type, true, listener).show()

    /** A social web page, shown at once over the game. */
    fun showHiveDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) =
        SocialDialog(HiveActivity.recentActivity, url, true, listener).show()

    /** The chatbot of the customer centre's inquiry page, given the game's additionalInfo (JSON, or ""). */
    fun showChatbotInquiry(additionalInfo: String, listener: SocialHive.ShowHiveDialogDataListener) =
        SocialDialog(HiveActivity.recentActivity, UrlManager.CustomerCenter.inquiry, additionalInfo, true, listener).show()

    /** The user of the social session, with the name and image of its profile. */
    fun getMyProfile(listener: SocialHive.ProfileListener) = HiveGraph.userMeEx { me ->
        val profile = me.response.uid?.let { uid -> SocialHive.ProfileHive().apply { this.uid = uid; vid = me.response.vid } }
        HiveGraph.profileGetUserEx(listOfNotNull(profile?.uid), MyProfileCallback(listener, me, profile))
    }

    /** The friends of the social session's user, with their images and vids. */
    fun getFriends(listener: SocialHive.ProfileListener) = HiveGraph.friendsGetList(GetFriendsExCallback(listener))
}
