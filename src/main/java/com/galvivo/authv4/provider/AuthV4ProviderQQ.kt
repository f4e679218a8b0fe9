/*
 * Signs players in through the Tencent QQ SDK and reports each outcome to a ProviderLoginListener
 * on the main thread. Every public entry point first checks that a QQ app ID resource exists and
 * then creates the Tencent instance on demand, so login, logout and getProfile fail early with a
 * result code instead of touching an SDK that was never set up. Login stores the caller's listener
 * in a shared field and starts the SDK flow. The SDK's answer arrives either directly or through
 * onResult, which forwards matching activity results to the same login listener. A successful
 * login records the QQ user id as both the provider user id and the user token.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent

import com.prilerex.hivecore.HiveCoreInitializer
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import org.json.JSONException
import org.json.JSONObject

object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {

    /**
     * The key is looked up exactly as written, including the leading @.
     */
    private const val KEY_id = "@id"

    /**
     * Set only by initialize(), and any read before that throws, so every use goes through
     * isQQSdkInitialized() first.
     */
    private lateinit var mTencent: Tencent
    /**
     * Read once on first use, and the value is cached even when it is null, so a missing or blank
     * resource makes both isProvisionalKey() and initialize() fail for the rest of the process.
     */
    private val QQ_ID: String? by lazy { getSdkv1QQAppId() }

    private fun getSdkv1QQAppId() = Resource.getString("qq_appid")

    /**
     * Shared by all login calls: each login overwrites it and the login listener reads it when the
     * SDK answers, so only the most recent caller is notified.
     */
    var listener: ProviderLoginListener? = null
    /**
     * Replaced on every getProfile call with a UserInfo bound to the current QQ token.
     */
    var mUserInfo: UserInfo? = null

    /**
     * A failed attempt is not remembered, so initialization is retried on every call until it
     * succeeds.
     */
    private fun isQQSdkInitialized(): Boolean {
        var isReady = ::mTencent.isInitialized

        if (!isReady) {
            isReady = initialize()
        }
        return isReady
    }

    private fun initialize(): Boolean {
        if (QQ_ID.isNullOrBlank()) {
            LoggerImpl.e("[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml")
            return false
        }

        try {
            // Throws when the Tencent SDK is not bundled
            Class.forName("com.tencent.tauth.Tencent")
            // A null instance is treated like a missing SDK. Any exception, including
            // ClassNotFoundException from the check above, also returns false and leaves mTencent
            // unset.
            mTencent = Tencent.createInstance(QQ_ID, HiveCoreInitializer.initContext) ?: return false
            Tencent.setIsPermissionGranted(true)
        } catch (ex: Exception) {
            if (Configuration.useLog) ex.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Built once and reused both for the direct login call and for activity results passed through
     * onResult, so both routes report through the same code to the same shared listener.
     */
    private val loginListener : IUiListener by lazy {
        object : IUiListener {
            override fun onCancel() {
                LoggerImpl.d(AuthV4.TAG, "[QQ] Login Listener - onCancel()")

                val result = ResultAPI(ResultAPI.Code.ProviderLoginExceptionCanceled, myProviderInfo, "QQ login canceled")
                toMainThread(result, AuthV4ProviderQQ.listener)
            }

            override fun onError(e: UiError?) {
                LoggerImpl.w(AuthV4.TAG, "[QQ] Login Listener - onError() : ${e?.errorCode} msg : ${e?.errorMessage}")

                val result = ResultAPI(ResultAPI.Code.ProviderLoginExceptionException, e?.errorMessage ?: "")
                toMainThread(result, AuthV4ProviderQQ.listener)
            }

            /**
             * The response may arrive as a JSONObject or as a JSON string. Any other type, or
             * null, leaves response null and is reported as an empty login.
             */
            override fun onComplete(any: Any?) {
                LoggerImpl.d(AuthV4.TAG, "[QQ] Login Listener - onComplete()")

                var response: JSONObject? = null
                if(any is JSONObject) {
                    response = any
                } else if (any is String) {
                    try {
                        response = JSONObject(any)
                    } catch (e: JSONException) {
                        val result = ResultAPI(ResultAPI.Code.ProviderLoginExceptionException, "Login error due to invalid value: [ $any ]")
                        if (Configuration.useLog) result.exception = e

                        toMainThread(result, listener)
                        return
                    }
                }

                if(response == null) {
                    toMainThread(ResultAPI(ResultAPI.Code.ProviderLoginFailEmpty, myProviderInfo), listener)
                }
                else if(response.length() == 0) {
                    LoggerImpl.d(AuthV4.TAG, "[QQ] onComplete() : $response")
                    toMainThread(ResultAPI(ResultAPI.Code.ProviderLoginFailEmpty, myProviderInfo), listener)
                }
                else if(response.has("error_code") || response.has("errorMsg")){
                    LoggerImpl.w(AuthV4.TAG, "[QQ] onComplete() : $response")
                    val result = ResultAPI(ResultAPI.Code.ProviderLoginExceptionException, response.toString())
                    toMainThread(result, listener)
                }
                else {
                    if(Configuration.useLog) LoggerImpl.d(AuthV4.TAG, "[QQ] onComplete() : $response")

                    var result: ResultAPI
                    try {
                        // getString throws JSONException when the key is missing, and the catch
                        // below reports this as an exception result that carries the whole
                        // response. A blank value is reported as an empty login instead.
                        val userId = response.getString(KEY_id)
                        if (userId.isNullOrBlank()) {
                            result = ResultAPI(ResultAPI.Code.ProviderLoginFailEmpty, myProviderInfo)
                        } else {
                            // State changes only for a non-blank id: it becomes both the provider
                            // user id and the stored token, and login() later uses these to skip
                            // the SDK.
                            myProviderInfo.providerUserId = userId
                            setLogIn(true)
                            setUserToken(userId)
                            result = ResultAPI()
                        }
                    } catch (ex : JSONException) {
                        LoggerImpl.e(ex.toString())
                        result = ResultAPI(ResultAPI.Code.ProviderLoginExceptionException, response.toString())
                    }

                    toMainThread(result, listener)
                }

            }


        }
    }

    /**
     * Delegates using the most recently resumed activity as the host for the SDK login screen.
     */
    override
    fun login(listener: ProviderLoginListener) {
        login(activity = HiveActivity.getRecentActivity(), listener = listener)
    }

    /**
     * Checks run in a fixed order: the app ID is present, the SDK is ready, then an
     * already-logged-in shortcut. Only when none of these returns early is the SDK login opened
     * with the get_user_info scope.
     */
    fun login(activity: Activity? = HiveActivity.getRecentActivity(), listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] Login")

        if(!isProvisionalKey()) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }
        if(!isQQSdkInitialized()) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        // Stored before the shortcut check so the login listener can find it when the SDK replies.
        // The shortcut path instead calls the listener directly, on the calling thread.
        AuthV4ProviderQQ.listener = listener
        if(isLogIn() && getUserToken() != null) {
            listener.onProviderLoginListener(ResultAPI())
            return
        }
        mTencent.login(activity, "get_user_info", loginListener)
    }

    override
    fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {}

    override
    fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout")

        if(!isProvisionalKey()) {
            listener.onProviderLogoutListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }
        if(!isQQSdkInitialized()) {
            listener.onProviderLogoutListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        // Local state is cleared after the SDK call so that isLogIn() and the token no longer let
        // login() skip the SDK.
        mTencent.logout(HiveCoreInitializer.initContext)

        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        setLogIn(false)
        setUserToken("")

        // The result is delivered through a posted task, so logout() returns before the caller's
        // listener runs.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override
    fun onResult(requestCode: Int, responseCode: Int, data: Intent?){

        // Request codes used by the Tencent SDK
        if(requestCode == 10102 || requestCode == 11101) {
            // Every result still reaches the base class below, whether or not it matched these
            // codes.
            Tencent.onActivityResultData(requestCode, responseCode, data, loginListener)
        }
        super.onResult(requestCode, responseCode, data)
    }

    override
    fun getProfile() {
        getProfile(null)
    }

    /**
     * Fetches QQ user info with the current token only as a check. The fetched data is ignored,
     * and on success the base class builds the profile result. Errors and cancellation go straight
     * to the listener, which is null when the call comes through getProfile().
     */
    override
    fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        if (!isProvisionalKey()) {
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            listener?.onProviderGetProfileListener(result)
            return
        }
        if (!isQQSdkInitialized()) {
            listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        mUserInfo = UserInfo(HiveCoreInitializer.initContext, mTencent.qqToken)
        mUserInfo!!.getUserInfo(object : IUiListener {
            override fun onComplete(any: Any?) {
                LoggerImpl.d(AuthV4.TAG, "[Provider QQ] getProfile onComplete()")
                super@AuthV4ProviderQQ.getProfile(listener)
            }

            override fun onError(e: UiError?) {
                LoggerImpl.w(AuthV4.TAG, "[Provider QQ] getProfile onError() : ${e?.errorCode} msg : ${e?.errorMessage}")
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.ProviderLoginExceptionException, e?.errorMessage ?: ""))
            }

            override fun onCancel() {
                LoggerImpl.d(AuthV4.TAG, "[Provider QQ] getProfile onCancel()")
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.ProviderLoginExceptionCanceled, "QQ getProfile canceled"))
            }
        })
    }

    override
    fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] QQ is not supported provider.")

        // Always answers not supported with a null friends list, posted so that the call returns
        // before the listener runs.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] QQ is not supported provider."), null)
        }
    }

    /**
     * True when a non-blank QQ app ID resource exists. It does not check whether the SDK is
     * bundled.
     */
    override
    fun isProvisionalKey(): Boolean  = QQ_ID.isNullOrBlank().not()
}
