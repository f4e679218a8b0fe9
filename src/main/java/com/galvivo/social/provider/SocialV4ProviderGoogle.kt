/*
 * Adapts the Google social provider to the SocialV4 provider interface by forwarding each call to
 * the SocialGoogleImpl singleton and reshaping its callback data. Profile and friend lists are
 * copied field by field into SocialV4GoogleProfile objects, and null or empty account ids are
 * handed on as an empty string. The scheme handlers each build a JSONObject tagged with the
 * service name and a "social/..." type and always pass it to the listener, even when filling it
 * throws. The listener then gets whatever fields were added before the exception.
 */
package com.galvivo.social.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialGoogle
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialGoogleImpl
import org.json.JSONArray
import org.json.JSONObject

object SocialV4ProviderGoogle : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE) {
    /*
  getServiceName() 의 구현은 소셜별로 다르다.
   */
    override fun getServiceName(): String {
        return "googleplus"
    }

    override fun getPlayerName(): String {
        return SocialGoogleImpl.getInstance().playerName
    }

    /**
     * Returns the int from getMyProfile unchanged and answers later through the callback. A null
     * list from the callback becomes an empty list, so onProfile never receives null.
     */
    override fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getMyProfile { resultAPI, arrayList ->
            val socialProfiles = mutableListOf<SocialV4GoogleProfile>()
            arrayList?.forEach {
                socialProfiles.add(
                    SocialV4GoogleProfile().apply {
                        userId = it.userId
                        email = it.email
                        displayName = it.displayName
                        profileImageUrl = it.profileImageUrl
                    }
                )
            }
            listener.onProfile(resultAPI, socialProfiles)
        }
    }

    /**
     * Mirrors getMyGoogleProfile but uses the friends call. A null friend list also arrives at the
     * listener as an empty list, along with the original ResultAPI.
     */
    override fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getFriends { resultAPI, arrayList ->
            val socialProfiles = mutableListOf<SocialV4GoogleProfile>()
            arrayList?.forEach {
                socialProfiles.add(
                    SocialV4GoogleProfile().apply {
                        userId = it.userId
                        email = it.email
                        displayName = it.displayName
                        profileImageUrl = it.profileImageUrl
                    }
                )
            }
            listener.onProfile(resultAPI, socialProfiles)
        }
    }

    /**
     * The listener always gets a non-null String. Both a null and an empty account id are reported
     * as "", so callers cannot tell the two apart.
     */
    override fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return SocialGoogleImpl.getInstance().requestSocialConnect { resultAPI, accountId ->
            if (accountId.isNullOrEmpty()) {
                listener.onComplete(resultAPI, "")
            } else {
                listener.onComplete(resultAPI, accountId)
            }
        }
    }

    override fun isConnected(): Boolean {
        return SocialGoogleImpl.getInstance().isConnected
    }

    /**
     * Uses the same null-to-"" rule as requestSocialConnect, so the listener always receives a
     * String account id.
     */
    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return SocialGoogleImpl.getInstance().isAuthorized { resultAPI, accountId ->
            if (accountId.isNullOrEmpty()) {
                listener.onComplete(
                    resultAPI,
                    ""
                )
            } else {
                listener.onComplete(resultAPI, accountId)
            }
        }
    }

    override fun disconnect() {
        SocialGoogleImpl.getInstance().disconnect()
    }

    /**
     * The flag comes from the synchronous isConnected check, not from the asynchronous
     * isAuthorized call: 1 when connected, 0 otherwise. error_code is always 0 here.
     */
    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
        val resultObj = JSONObject()
        try {
            resultObj.put("service", getServiceName())
            resultObj.put("type", "social/is_authorized")
            resultObj.put("error_code", 0)
            resultObj.put("is_authorized", if (this.isConnected) 1 else 0)
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialIsAuthorizedScheme e:${e.message}")
        }
        listener.onResult(resultObj)
    }

    /**
     * Disconnects only when a connection exists. result 1 means a disconnect was made and 0 means
     * there was nothing to do; error_code is 0 in both cases.
     */
    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        val resultObj = JSONObject()
        try {
            resultObj.put("service", getServiceName())
            resultObj.put("type", "social/logout")
            resultObj.put("error_code", 0)
            if (this.isConnected) {
                disconnect()
                resultObj.put("result", 1)
            } else {
                resultObj.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")
        }
        listener.onResult(resultObj)
    }

    /**
     * The listener is called from inside the profile callback, not before this method returns.
     */
    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        SocialGoogleImpl.getInstance().getMyProfile { resultAPI, arrayList ->
            val resultObj = JSONObject()
            try {
                resultObj.put("service", getServiceName())
                resultObj.put("type", "social/request_user_profile")
                // Success requires exactly one profile. For example, a list of two profiles, or a
                // null list, produces error_code -101 and none of the uid, email, username or
                // picture fields.
                if (resultAPI.isSuccess && !arrayList.isNullOrEmpty() && arrayList.size == 1) {
                    val profileGoogle = arrayList[0]
                    resultObj.put("uid", profileGoogle.userId)
                    resultObj.put("email", profileGoogle.email)
                    resultObj.put("username", profileGoogle.displayName)
                    resultObj.put("picture", profileGoogle.profileImageUrl)
                    resultObj.put("error_code", 0)
                } else {
                    resultObj.put("error_code", -101)
                }
            } catch (e: Exception) {
                LoggerImpl.w("handleSocialRequestUserProfileScheme e:${e.message}")
            }
            listener.onResult(resultObj)
        }
    }

    /**
     * Makes no friends request. The reply always carries an empty "friends" array and has no
     * error_code field.
     */
    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        val resultObj = JSONObject()
        try {
            resultObj.put("service", getServiceName())
            resultObj.put("type", "social/request_friends")
            val friends = JSONArray()
            resultObj.put("friends", friends)
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialRequestFriendsScheme e:${e.message}")
        }
        listener.onResult(resultObj)
    }
}
