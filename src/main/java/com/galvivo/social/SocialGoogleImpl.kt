package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialGoogle
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.google.android.gms.auth.api.signin.GoogleSignIn

/**
 * The Google social service, over the Google sign-in (AuthV4ProviderGoogle): connected while the
 * app is signed in to Google with the games scopes; the profile is the signed-in account's. Calls
 * return ResultAPI.SUCCESS once their callback has been given the answer.
 */
class SocialGoogleImpl private constructor() {
    private val account get() = GoogleSignIn.getLastSignedInAccount(HiveActivity.getRecentActivity())

    val isConnected: Boolean get() = AuthV4ProviderGoogle.isConnected()

    val playerName: String get() = account?.takeIf { isConnected }?.displayName.orEmpty()

    fun getMyProfile(callback: (ResultAPI, ArrayList<SocialGoogle.ProfileGoogle>?) -> Unit): Int {
        val account = account?.takeIf { isConnected }
        if (account == null) callback(needSignIn(), null)
        else callback(ResultAPI(), arrayListOf(SocialGoogle.ProfileGoogle(account.id, null, account.displayName, account.photoUrl?.toString())))
        return ResultAPI.SUCCESS
    }

    /** Google gives no friends. */
    fun getFriends(callback: (ResultAPI, ArrayList<SocialGoogle.ProfileGoogle>?) -> Unit): Int {
        AuthV4ProviderGoogle.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
            override fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?) = callback(result, null)
        })
        return ResultAPI.SUCCESS
    }

    /** Signs in to Google (its screen when needed); callback hears the result and the account id. */
    fun requestSocialConnect(callback: (ResultAPI, String?) -> Unit): Int {
        AuthV4ProviderGoogle.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) = callback(result, account?.id)
        })
        return ResultAPI.SUCCESS
    }

    /** Whether the app is signed in to Google, with the account id when it is. */
    fun isAuthorized(callback: (ResultAPI, String?) -> Unit): Int {
        if (isConnected) callback(ResultAPI(), account?.id) else callback(needSignIn(), null)
        return ResultAPI.SUCCESS
    }

    fun disconnect() = AuthV4ProviderGoogle.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
        override fun onProviderLogoutListener(result: ResultAPI) = LoggerImpl.d("[SocialGoogle] disconnect: $result")
    })

    private fun needSignIn() = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Not signed in to Google")

    companion object {
        private val shared by lazy { SocialGoogleImpl() }
        fun getInstance() = shared
    }
}
