/*
 * Gives IdPs without sign-in in this build a provider that only refuses. Login and getFriends
 * report NOT_SUPPORTED, and both logouts report a default ResultAPI. Every result reaches its
 * listener through the main thread, never from inside the call. Each object at the end binds one
 * ProviderType to this behaviour.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI

/**
 * An IdP this SDK build has no sign-in for: login and friends answer NOT_SUPPORTED, and logout
 * succeeds, as nothing can be signed in.
 */
internal abstract class AuthV4ProviderNotSupported(providerType: ProviderType) : AuthV4ProviderAdapter(providerType) {
    /**
     * A getter, so the message is rebuilt from idpType on each read.
     */
    private val notSupported get() = "[Provider $idpType] is not supported."

    override fun login(listener: ProviderLoginListener) =
        toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, notSupported), listener)

    override fun logout(listener: ProviderLogoutListener) = toMainThread(ResultAPI(), listener)

    /**
     * The flag is ignored, so both overloads give the same result.
     */
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) = logout(listener)

    override fun getFriends(listener: ProviderFriendsListener) {
        // The result is posted to the main-thread handler, so the listener is called after
        // getFriends returns.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, notSupported), null)
        }
    }

    override fun isProvisionalKey() = false
}

/**
 * One singleton per ProviderType. Another unsupported IdP needs only one more line like these.
 */
internal object AuthV4ProviderWeibo : AuthV4ProviderNotSupported(ProviderType.WEIBO)
internal object AuthV4ProviderVK : AuthV4ProviderNotSupported(ProviderType.VK)
internal object AuthV4ProviderWeChat : AuthV4ProviderNotSupported(ProviderType.WECHAT)
internal object AuthV4ProviderApple : AuthV4ProviderNotSupported(ProviderType.APPLE)
internal object AuthV4ProviderSignInApple : AuthV4ProviderNotSupported(ProviderType.SIGNIN_APPLE)
internal object AuthV4ProviderTwitter : AuthV4ProviderNotSupported(ProviderType.TWITTER)
internal object AuthV4ProviderWeverse : AuthV4ProviderNotSupported(ProviderType.WEVERSE)
internal object AuthV4ProviderHuawei : AuthV4ProviderNotSupported(ProviderType.HUAWEI)
