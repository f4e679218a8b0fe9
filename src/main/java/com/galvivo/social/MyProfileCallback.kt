/*
 * Handles the server reply to a profile lookup for the current user. A nonzero resultCode is
 * reported as a response failure carrying the error message from userMeEx. Otherwise the image URL
 * and name from the matching returned user are copied onto profile, which is then cached and
 * reported as a one-element list. A null profile is reported as a my-profile failure.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class MyProfileCallback(val listener: SocialHive.ProfileListener?,
    val userMeEx: UserMeEx,
    val profile: SocialHive.ProfileHive?
) : (Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit {

    override fun invoke(resultCode: Int,
                        serverProfile: ProfileGetUser,
                        userList: ArrayList<SocialHive.ProfileGetUser>) {
        // Any nonzero resultCode counts as failure, and profile is neither updated nor cached in
        // that case.
        if (resultCode != 0) {
            if (null != listener) {
                listener.onProfile(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        userMeEx.response.errorMsg
                    ), null
                )
            }
            return
        }
        // Matching is by exact, case-sensitive uid, and if several users match, the last one's
        // values win. With no match, profile keeps its old fields but is still cached and
        // reported.
        for(p in userList){
            if(profile?.uid.equals(p.userId, false)){
                profile?.profileImageUrl = p.profileImg
                profile?.userName = p.profileName
            }
        }
        if (null != profile) {
            val profileHives = arrayListOf(profile)
            HiveUserCache.addProfile(profile)
            if (null != listener) listener.onProfile(ResultAPI(),
                profileHives
            )
        } else {
            val result = ResultAPI(
                ResultAPI.Code.SocialHIVEResponseFailGetMyProfile,
                ""
            )
            listener?.onProfile(result, null)
        }
    }

}
