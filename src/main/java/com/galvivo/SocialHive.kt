package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialHiveImpl
import org.json.JSONObject

/**
 * The Hive social service a game calls: the social web dialog's pages, my profile and my friends';
 * and its types: Hive user profiles, the server's profile entries, and the dialog's close callback
 * and pages.
 */
object SocialHive {
    val TAG: String = SocialHive::class.java.simpleName

    /** A Hive user: uid and vid, with the name and image the profile server gives. */
    class ProfileHive {
        var uid: String? = null
        var vid: String? = null
        var profileImageUrl: String? = null
        var userName: String? = null
    }

    interface ProfileListener {
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    /** One user as the profile server answers it. */
    class ProfileGetUser(val userId: String?, val profileImg: String?, val profileName: String?)

    /** Hears how the social web dialog closed, with what its page sent last. */
    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?)
    }

    /** A page of the customer centre the dialog opens. */
    enum class HiveDialogType { MYINQUIRY }

    fun showHiveDialog(type: HiveDialogType, listener: ShowHiveDialogDataListener) { LoggerImpl.apiCalledLog(TAG, "type = $type, listener = $listener"); SocialHiveImpl.showHiveDialog(type, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun showHiveDialog(url: String, listener: ShowHiveDialogDataListener) { LoggerImpl.apiCalledLog(TAG, "url = $url, listener = $listener"); SocialHiveImpl.showHiveDialog(url, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun showChatbotInquiry(additionalInfo: String, listener: ShowHiveDialogDataListener) { LoggerImpl.apiCalledLog(TAG, "additionalInfo = $additionalInfo, listener = $listener"); SocialHiveImpl.showChatbotInquiry(additionalInfo, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun getMyProfile(listener: ProfileListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); SocialHiveImpl.getMyProfile(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun getFriends(listener: ProfileListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); SocialHiveImpl.getFriends(listener); LoggerImpl.apiReturnLog(TAG, "") }
}
