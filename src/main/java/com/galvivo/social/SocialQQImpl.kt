package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderQQ

/**
 * The QQ social service, over the QQ sign-in (AuthV4ProviderQQ): connected while QQ is logged in;
 * its user token is the QQ user id.
 */
object SocialQQImpl {
    fun isConnected() = AuthV4ProviderQQ.isLogIn()

    fun disconnect(listener: (ResultAPI) -> Unit) = AuthV4ProviderQQ.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
        override fun onProviderLogoutListener(result: ResultAPI) = listener(result)
    })

    /** Logs in to QQ (the QQ screen when not logged in yet); listener hears the result and the user token. */
    fun connect(listener: (ResultAPI, String?) -> Unit) = AuthV4ProviderQQ.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
        override fun onProviderLoginListener(result: ResultAPI) = listener(result, AuthV4ProviderQQ.getUserToken())
    })
}
