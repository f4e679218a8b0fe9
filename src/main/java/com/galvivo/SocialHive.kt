package com.galvivo

import org.json.JSONObject

/**
 * The Hive social service's types: Hive user profiles, the server's profile entries, and the social
 * web dialog's close callback and pages.
 */
object SocialHive {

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
}
