/*
 * Implements the LINE sign-in provider on top of the LINE SDK as a singleton adapter. login first
 * tries a silent path on a worker thread: it verifies the saved access token, then fetches the
 * profile. When that fails, it starts the LINE login activity with REQUEST_CODE and keeps the
 * listener in loginListener until onResult maps the returned code to a ResultAPI. The channel ID
 * read from init configuration drives the API client, the login intent and isProvisionalKey. The
 * cached lineProfile feeds getProfile and the already-logged-in shortcut, and logout clears that
 * shared state on a worker thread.
 */
package com.galvivo.authv4.provider

import android.content.Context
import android.content.Intent

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi

import java.util.Arrays

internal object AuthV4ProviderLine : AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {
    private const val KEY_channelId: String = "@channelId"

    internal val CHANNEL_ID: String by lazy {
        var id: String? = ConfigurationImpl.hiveInitParam?.getIdpFromIdpMeta(getIdpName(idpType), KEY_channelId, "") ?: ""
        if (id.isNullOrBlank()) id = ConfigurationImpl.hiveInitParam?.getIdpFromIdpMetadata(getIdpName(idpType), KEY_channelId, "") ?: ""
        (id ?: "").replace("line:", "")
    }

    /**
     * Built on first use with whichever activity is most recent at that moment plus the channel
     * ID; later calls reuse that same client.
     */
    private val lineApiClient: LineApiClient by lazy {
        LineApiClientBuilder(HiveActivity.getRecentActivity() as Context, CHANNEL_ID).build()
    }

    /**
     * Derived once from the provider type name. onResult compares against it, so the same value
     * both starts the login activity and recognizes its result.
     */
    private val REQUEST_CODE: Int by lazy {
        getUniqueRequestCode(AuthV4.ProviderType.LINE.name)
    }

    /**
     * Profile cached from the last successful login; null after logout, which makes getProfile
     * report an empty name.
     */
    private var lineProfile: LineProfile? = null
    /**
     * Holds the caller's listener while the login activity runs, until onResult replies. Every
     * early return and failure in login sets it back to null.
     */
    private var loginListener: ProviderLoginListener? = null

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - channel_id : $CHANNEL_ID")

        loginListener = listener

        // Already logged in with a cached profile: succeed at once without touching the network.
        if (isLogIn && lineProfile != null) {
            toMainThread(ResultAPI(), listener)
            loginListener = null
            return
        }

        // Without a channel ID neither the client nor the login intent can be built, so login
        // fails with AuthV4ProviderMissingKey.
        if (isProvisionalKey().not()) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            loginListener = null
            return
        }

        // The SDK calls block on the network, so they run on a new thread, and each outcome is
        // handed back through toMainThread.
        Thread {
            try {

                // Silent path: a still-valid stored token plus a successful profile fetch logs in
                // without showing any UI.
                val verifyToken = lineApiClient.verifyToken()
                if (verifyToken.responseCode == LineApiResponseCode.SUCCESS) {

                    val profile = lineApiClient.profile
                    if (profile.responseCode == LineApiResponseCode.SUCCESS) {
                        setUserToken(verifyToken.responseData.accessToken.tokenString)
                        myProviderInfo.providerUserId = profile.responseData.userId
                        myProviderInfo.providerAppId = CHANNEL_ID
                        lineProfile = profile.responseData
                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")

                        isLogIn = true
                        toMainThread(ResultAPI(), listener)
                        loginListener = null
                        return@Thread
                    }
                }

                // Reached when either the token check or the profile fetch did not succeed;
                // requests only the PROFILE scope with the aggressive bot prompt.
                val loginIntent: Intent = LineLoginApi.getLoginIntent(HiveActivity.getRecentActivity() as Context, CHANNEL_ID, LineAuthenticationParams.Builder()
                        .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                        .scopes(Arrays.asList(Scope.PROFILE))
                        .build())
                // The result arrives in onResult under REQUEST_CODE, so loginListener is left set
                // here.
                HiveActivity.recentActivity.startActivityForResult(loginIntent, REQUEST_CODE)

            } catch (e: Exception) {
                val msg = "[Provider Line] login failed - $e"
                LoggerImpl.w(AuthV4.TAG, msg)
                // Any exception from the SDK calls or from starting the activity ends as
                // RESPONSE_FAIL with AuthV4LineInvalidParam.
                toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineInvalidParam, msg), listener)
                loginListener = null
            }
        }.start()
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // Only results carrying this provider's request code are handled here; every other code
        // goes to the parent.
        if (requestCode == REQUEST_CODE) {
            val result = LineLoginApi.getLoginResultFromIntent(intent)
            LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - ResponseCode : ${result.responseCode}")

            // Maps the SDK code as follows: SUCCESS gives an empty success result, CANCEL gives
            // CANCELED, and NETWORK_ERROR gives NETWORK. Any other code gives RESPONSE_FAIL, with
            // the raw code in the message.
            val resultApi = when (result.responseCode) {
                LineApiResponseCode.SUCCESS -> {
                    // On success the user is marked logged in even when the result has no profile.
                    // In that case providerUserId and lineProfile keep whatever values they held
                    // before.
                    setUserToken(result.lineCredential?.accessToken?.tokenString)
                    result.lineProfile?.let {
                        myProviderInfo.providerUserId = it.userId
                        myProviderInfo.providerAppId = CHANNEL_ID
                        lineProfile = it
                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                    }
                    isLogIn = true
                    ResultAPI()
                }
                LineApiResponseCode.CANCEL -> {
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel, "LINE Login Canceled by user.")
                }
                LineApiResponseCode.NETWORK_ERROR -> {
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4LineNetworkError, "LINE login failed because the SDK could not connect to the LINE Platform.")
                }
                else -> {
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineResponseError, "LINE Login canceled due to other error. - ${result.responseCode}")
                }
            }
            // Replies to the listener that login stored before starting the activity.
            toMainThread(resultApi, loginListener)

        } else super.onResult(requestCode, responseCode, intent)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Line logout.")
        Thread {
            // SDK logout errors are swallowed, so the token, user ID, profile and login flag are
            // cleared and the listener gets a success result even when the SDK call failed.
            try { lineApiClient.logout() } catch (e: Exception) {}
            setUserToken(null)
            myProviderInfo.providerUserId = ""
            lineProfile = null
            isLogIn = false
            toMainThread(ResultAPI(), listener)
        }.start()
    }

    /**
     * The bRemoveProviderAlso flag has no effect here; this behaves exactly like the
     * single-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Reads the cached profile. With no profile the name is empty and the image null;
        // otherwise the picture URI is converted to its string form.
        userName = lineProfile?.displayName ?: ""
        userProfileImage = lineProfile?.pictureUrl?.toString()
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider Line] getFriends() - not supported.")
        // Posted to the main thread handler with a NOT_SUPPORTED result and no friend list.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                    ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.AuthV4NotSupportedProviderType,
                            "[Provider Line] getFriends() - not supported."
                    ),
                    null
            )
        }
    }

    /**
     * True only when a non-blank channel ID was configured; login checks this before making any
     * SDK call.
     */
    override fun isProvisionalKey(): Boolean {
        return CHANNEL_ID.isNotBlank()
    }
}
