package com.galvivo.authv4.provider

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Scheme
import com.galvivo.ui.showPostedPage
import com.prilerex.hiveprotocol.UrlManager

/**
 * The Hive membership's web login screen. Its page is posted data and ends by opening
 * hivesdk://login: with uid, session, member, profile_img and profile_name when a member signed
 * in, with error_code and error_msg when the login failed, or with neither when the player closed
 * the page. Leaving the screen first is a cancelled login. The listener hears one result.
 */
internal class LoginLifecycle(
    private val data: String,
    private val listener: AuthV4ProviderAdapter.ProviderLoginListener
) : OnActivityLifecycle() {
    private var answered = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        showPostedPage(activity, "${UrlManager.server}/authv4/hive/login", data) { scheme ->
            if (scheme.scheme != SCHEME) return@showPostedPage false
            onAnswer(activity, scheme)
            true
        }
    }

    override fun onDestroy(activity: Activity) {
        if (isCalledFinish()) answer(ResultAPI(ResultAPI.Code.ProviderLoginExceptionCanceled, "Hive login closed"))
    }

    private fun onAnswer(activity: Activity, scheme: Scheme) {
        val member = scheme.parameter
        val uid = member["uid"].orEmpty()
        answer(
            when {
                uid.isNotBlank() -> {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, member["session"])
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, member["member"])
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, member["profile_img"])
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, member["profile_name"])
                    Property.INSTANCE.writeProperties()
                    AuthV4ProviderHive.myProviderInfo.providerUserId = uid
                    AuthV4ProviderHive.isLogIn = true
                    ResultAPI()
                }
                member.containsKey("error_code") ->
                    ResultAPI(ResultAPI.Code.ProviderLoginExceptionException, "Hive login failed: ${member["error_code"]} ${member["error_msg"].orEmpty()}")
                else -> ResultAPI(ResultAPI.Code.ProviderLoginExceptionCanceled, "Hive login closed")
            }
        )
        activity.finish()
    }

    private fun answer(result: ResultAPI) {
        if (answered) return
        answered = true
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] Login: $result")
        AuthV4ProviderAdapter.toMainThread(result, listener)
    }

    private companion object {
        const val SCHEME = "hivesdk"
    }
}
