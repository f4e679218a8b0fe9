/*
 * Handles the result of a friends-list request and passes the finished profile list to the
 * listener. A failed request is reported right away as a network error with no profiles. Otherwise
 * a background thread requests profile data in pages of uids and copies each returned image URL
 * onto the matching profile. For accounts whose vid type is not "v0", it then fetches a vid for
 * every uid, writes the vids onto the profiles and caches them in HiveUserCache. Each outcome ends
 * in one onProfile call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthNetwork
import com.galvivo.standalone.HiveLifecycle

class GetFriendsExCallback(val listener: SocialHive.ProfileListener) :
        (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit {
    /**
     * The profiles list is changed in place and the same list is handed back to the listener, so
     * the caller receives its own objects with image URLs and vids filled in.
     */
    override fun invoke(friendsResult: ResultAPI, profiles: ArrayList<SocialHive.ProfileHive>) {
        if(friendsResult.isSuccess() == false ) {
            val result = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
            listener.onProfile(result, null)
            return
        }
        try {
            // uidList keeps the order of profiles, which is what later lets vid i be written to
            // profile i. A null uid becomes an empty string rather than being dropped, so
            // positions never shift.
            val uidList: ArrayList<String> = ArrayList()
            profiles.let {
                it.forEach{ p->
                    uidList.add(p.uid.orEmpty())
                }
            }
            // Paging and the vid request run on a new thread, so invoke returns at once and the
            // success-side listener calls come from that thread.
            val thread = Thread(Runnable {
                var resultAPI: ResultAPI
                var cnt = 1
                // Page count example: 650 profiles give cnt = 1 + 649 / 300 = 3, and 600 give 2.
                if (profiles.size > MAX_USER_EACH_REQ)
                    cnt += (profiles.size - 1) / MAX_USER_EACH_REQ
                LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidToVidMap.size : " + profiles.size)
                LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidListPages : $cnt")
                if (cnt > 0) {
                    // pageCnt runs from 0 to cnt - 1, so with cnt = 3 the loop asks for pages 0, 1
                    // and 2, and with cnt = 1 it runs once.
                    var pageCnt = 0
                    do {
                        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, pageCnt : $pageCnt")
                        val targetUidList =
                            SocialHiveImpl.getPagedUidList(uidList.toTypedArray(), pageCnt, MAX_USER_EACH_REQ)
                        LoggerImpl.dL("[SocialHiveImpl] getFriendsEx, targetUidList.size : ${targetUidList.size}")
                        HiveGraph.profileGetUserEx(targetUidList)  { resultCode: Int,
                                                                     profileGetUser: ProfileGetUser,
                                                                     userList: ArrayList<SocialHive.ProfileGetUser> ->
                         if(0 != resultCode) return@profileGetUserEx
                            // A nonzero resultCode leaves that page's profiles untouched.
                            // Otherwise every returned user is compared against every profile by
                            // exact, case-sensitive uid, and only the image URL is copied.
                            for(p in userList){
                                profiles.forEach{prof ->
                                    if(prof.uid.equals(p.userId, false))
                                        prof.profileImageUrl = p.profileImg
                                }
                            }
                        }
                    } while (++pageCnt < cnt)
                }
                val info = HiveLifecycle.getAccount()
                // For "v0" accounts the vid lookup is skipped, so the profiles are reported
                // without vids and are not added to HiveUserCache.
                if ("v0" != info.vidType){
                    LoggerImpl.i("[SocialHiveImpl] getFriendsEx, find vid")
                    val getVidByUid = AuthNetwork.LoginCenter.getVid(uidList)
                    val vidResponse = getVidByUid.request()
                    // On a failed vid request the listener gets null instead of the profiles, even
                    // though image URLs may already have been copied onto them.
                    if(false == vidResponse.response.isSuccess()){
                        resultAPI = ResultAPI(
                                ResultAPI.INVALID_PARAM,
                                ResultAPI.Code.SocialHIVENetworkErrorGetFriends,
                                ""
                        )
                        listener.onProfile(resultAPI, null)
                        return@Runnable
                    }
                    try{
                        val size = uidList.size
                        val vidSize = vidResponse.response.vidList.size
                        // Vids are assigned only when the reply has exactly one vid per uid. For
                        // example, 5 uids and 4 vids leave every vid unset, but the profiles are
                        // still cached.
                        if (size == vidSize && vidSize > 0) {
                            var i = 0
                            do {
                                profiles.get(i).vid = vidResponse.response.vidList.get(i)
                            } while (++i < vidSize)
                        }
                        HiveUserCache.addProfiles(profiles)
                    }
                    catch (e:Exception){
                        LoggerImpl.w("getFriendsEx, Exception : $e")
                        resultAPI = ResultAPI(
                                ResultAPI.INVALID_PARAM,
                                ResultAPI.Code.SocialHIVEResponseFailGetFriends,
                                ""
                        )
                        listener.onProfile(resultAPI, profiles)
                        return@Runnable
                    }
                }
                listener.onProfile(ResultAPI(), profiles)
            })
            thread.start()
        } catch (e: Throwable) {
            e.printStackTrace()
            val result = ResultAPI(
                    ResultAPI.UNKNOWN,
                    ResultAPI.Code.SocialHIVEResponseFailGetFriends,
                    ""
            )
            listener.onProfile(result, null)
        }

    }

    companion object {
        // Largest number of uids sent in one profile request
        private const val MAX_USER_EACH_REQ = 300
    }
}
