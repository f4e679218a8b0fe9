/*
 * Implements the HIVE sign-in provider as a singleton adapter. login gathers app, device and
 * player details into a JSON string and passes it, with the caller's listener, to HiveUiActivity
 * through a LoginLifecycle. Session values live in Property storage. logout blanks those stored
 * values and resets the inherited login state. getProfile copies the stored name and image into
 * the adapter before deferring to the parent, and friend lookup is reported as unsupported.
 */
package com.galvivo.authv4.provider

import android.content.Context
import android.content.Intent

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity

import org.json.JSONObject

internal object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {

    private var userToken: String? = null

    override fun setUserToken(userToken: String?) {
        this.userToken = userToken
    }

    /**
     * Returns the session held in Property storage under HIVE_SESSION, which logout blanks to an
     * empty string.
     */
    override fun getUserToken(): String? {
        return Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] Login")
        val playerInfo = AuthV4Impl.playerInfo
        var hive_session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        // A missing or blank member session is sent as the literal "init", so the member field is
        // never empty in the request.
        if(hive_session.isNullOrBlank()) hive_session = "init"
        val device_id = Property.INSTANCE.getValue(AuthV4Keys.DID)
        // Every field is added inside the try, so any failure while reading configuration or
        // device details ends as an INVALID_PARAM result instead of an exception escaping login.
        val postData = JSONObject().putCI()
        try{
            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            postData.put(HiveKeys.KEY_did, device_id)
            postData.put(HiveKeys.KEY_sdk_version, "4.16.4.0")
            postData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
            postData.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
            postData.put(HiveKeys.KEY_os, Platform.getPlatform())
            postData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            postData.put(HiveKeys.KEY_country, Android.getCountry())
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            // With no current player the key is still written, carrying JSONObject.NULL, which
            // serializes as a JSON null.
            postData.put(HiveKeys.KEY_player_id, playerInfo?.playerId ?: JSONObject.NULL)
            postData.put(HiveKeys.KEY_member, hive_session)

            // toString(4) pretty-prints with four-space indentation for the debug log only; the
            // request uses the compact form built below.
            LoggerImpl.d(AuthV4.TAG, "[Provider HIVE] Login, post data. \n\n${postData.toString(4)}\n\n")
        }catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[Provider HIVE] Login, invalid post data. $e")
            val resultApi = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4HIVEInvalidParam,
                    "[Provider HIVE] Login, invalid post data. $e"
            )
            // The listener gets the error, and login stops before any UI is launched.
            toMainThread(resultApi, listener)
            return
        }

        val data = postData.toString()

        val intent = Intent()
        // The most recent activity is cast to Context to start the HIVE UI. The serialized data
        // and the caller's listener travel in the LoginLifecycle, so this method returns without
        // reporting a result itself.
        HiveUiActivity.launch(HiveActivity.getRecentActivity() as Context, intent, LoginLifecycle(data, listener))
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] logout")
        // All three stored session values are blanked and then persisted together by
        // writeProperties, so a later login finds no member session and sends "init".
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, "")
        Property.INSTANCE.writeProperties()
        myProviderInfo.providerUserId = ""
        isLogIn = false

        // Completion is posted to the main thread handler, so the listener is called only after
        // logout has returned.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider HIVE] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Both profile values come from Property storage, and missing entries become empty strings
        // before the parent's getProfile runs.
        userProfileImage = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_IMG) ?: ""
        userName = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_NAME) ?: ""
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Hive is not supported provider.")
        // The reply is posted rather than called directly, so the listener runs on the main thread
        // handler with a NOT_SUPPORTED result and no friend list.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                    ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                            "[getFriends] Hive is not supported provider."
                    ),
                    null
            )
        }
    }

    /**
     * Always true, because this provider has no configured key to check; LINE's answer instead
     * depends on its channel ID.
     */
    override fun isProvisionalKey(): Boolean {
        return true
    }
}
