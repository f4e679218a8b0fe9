package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.failure
import com.prilerex.hiveprotocol.logincenter.LoginCenterResponse
import org.json.JSONObject

/**
 * The v1 sign-in: the maintenance check, the account, guest and automatic logins over the login
 * centre, and the logout. An account login signs in the Hive account that the web login page
 * signed in (SocialDialog hands it over through the peppermint setters and onC2SModuleLogin), and
 * opens that page (the Play Games one while a Play Games player is signed in) when none is. A user the
 * server blacklists sees its popup in a HiveUiActivity; the popup's dismiss listener ends the
 * login. AuthV4 setup asks isInitialize() whether the v1 initialize has run.
 */
object AuthImpl {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The type a login ended with; AUTO once an account can sign in again by itself. */
    @Volatile var loginType = Auth.LoginType.AUTO
    @Volatile var isLoginInProgress = false

    @Volatile private var account: Auth.Account? = null
    val currentAccount get() = account

    /** The account login waiting for the web login page. */
    private var accountLoginListener: Auth.AuthLoginListener? = null

    fun isInitialize(): Boolean = HiveLifecycle.isInitializeSdkV1

    /** Keeps account as the signed-in one, and tells HiveLifecycle. */
    fun setCurrentAccount(account: Auth.Account) {
        this.account = account
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply {
            vid = account.vid
            uid = account.uid
            did = account.did
            uidSession = account.sessionKey
        })
    }

    /** The uid and session the web login page signed in last: the social session, which its logout clears. */
    fun setPeppermintCurrentUid(uid: String) { Property.INSTANCE.setValue(SocialKeys.UID, uid) }
    fun setPeppermintCurrentSession(token: String) { Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, token) }

    /** Shows the game's maintenance notice, if there is one, in a HiveUiActivity; listener hears how it closed. */
    fun checkMaintenance(listener: Auth.AuthMaintenanceListener) {
        LoggerImpl.apiCalledLog(Auth.TAG, "checkMaintenance")
        AuthNetwork.getNotice().request { notice ->
            val info = notice.response.notice
            mainHandler.post {
                if (notice.response.isSuccess && info != null) {
                    HiveUiActivity.launch(HiveActivity.getRecentActivity(), Intent(), MaintenanceActivityCallback(info, notice, "checkMaintenance", listener))
                } else {
                    val result = if (notice.response.isSuccess) ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                        else ResultAPI(ResultAPI.Code.AuthNetworkError, "checkMaintenance: ${notice.response.result.message}")
                    LoggerImpl.apiCallbackLog(Auth.TAG, "checkMaintenance", "$result")
                    listener.onAuthMaintenance(result, null)
                }
            }
        }
    }

    /**
     * GUEST signs this device's guest in. ACCOUNT signs in the account the web login page signed
     * in, or opens the page and waits for it. AUTO signs the current account in again (a guest as GUEST).
     */
    fun login(loginType: Auth.LoginType, listener: Auth.AuthLoginListener) {
        LoggerImpl.apiCalledLog(Auth.TAG, "login($loginType)")
        isLoginInProgress = true
        val did = Property.INSTANCE.getValue(AuthKeys.DID).orEmpty()
        val account = currentAccount
        when {
            loginType == Auth.LoginType.ACCOUNT -> {
                accountLoginListener = listener
                val uid = Property.INSTANCE.getValue(SocialKeys.UID).orEmpty()
                val session = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN).orEmpty()
                if (uid.isNotEmpty() && session.isNotEmpty()) onC2SModuleLogin(uid, did, session)
                else if (Property.INSTANCE.getValue(SocialKeys.PGS_PLAYERID).isNullOrEmpty()) SocialDialog.loginHive(HiveActivity.recentActivity, webLoginClosed).show()
                else SocialDialog.loginPGS(HiveActivity.recentActivity, webLoginClosed).show()
            }
            loginType == Auth.LoginType.GUEST || account != null && account.uid == null -> guestLogin(did, listener)
            account?.uid != null -> update(account.uid, did, account.sessionKey, listener)
            else -> onLoginFail(ResultAPI(ResultAPI.Code.AuthInvalidUser, "login: no account to sign in again"), loginType, "login", listener)
        }
    }

    /** The web login page closed: an account login still waiting (the page signed nobody in) ends with how it closed. */
    private val webLoginClosed = object : SocialHive.ShowHiveDialogDataListener {
        override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
            val listener = accountLoginListener ?: return
            accountLoginListener = null
            onLoginFail(result, Auth.LoginType.ACCOUNT, "login", listener)
        }
    }

    /** The web logout page; once it signed the account out, the account is signed out here and HiveLifecycle hears it. */
    fun logout(listener: Auth.AuthLogoutListener) {
        LoggerImpl.apiCalledLog(Auth.TAG, "logout")
        SocialDialog.logoutHive(HiveActivity.recentActivity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
                if (result.isSuccess) {
                    account = null
                    HiveLifecycle.onSignOut()
                }
                LoggerImpl.apiCallbackLog(Auth.TAG, "logout", "$result")
                listener.onAuthLogout(result)
            }
        }).show()
    }

    /** The web login page signed uid in with session token: the waiting account login goes on with it. false when none waits. */
    fun onC2SModuleLogin(uid: String, did: String?, token: String): Boolean {
        val listener = accountLoginListener ?: return false
        accountLoginListener = null
        val deviceId = did.orEmpty()
        loginCenter(AuthNetwork.LoginCenter.login(uid, deviceId, token), Auth.LoginType.ACCOUNT, "login", listener,
            { Auth.Account(it.response.accountVid, uid, deviceId, it.response.accountSessionkey) },
            { login, activity, logMsg -> AccountLoginBlacklistDismissListener(login, uid, deviceId, activity, logMsg, "login", listener) })
        return true
    }

    private fun guestLogin(did: String, listener: Auth.AuthLoginListener) =
        loginCenter(AuthNetwork.LoginCenter.guestLogin(did), Auth.LoginType.GUEST, "guestLogin", listener,
            { Auth.Account(it.response.guestVid, null, did, it.response.guestSessionkey) },
            { login, activity, logMsg -> GuestLoginBlacklistDismissListener(login, did, activity, logMsg, "guestLogin", listener) })

    private fun update(uid: String, did: String, sessionKey: String?, listener: Auth.AuthLoginListener) =
        loginCenter(AuthNetwork.LoginCenter.update(uid, did, sessionKey), Auth.LoginType.ACCOUNT, "update", listener,
            { Auth.Account(it.response.accountVid, uid, did, it.response.accountSessionkey) },
            { update, activity, logMsg -> UpdateLoginBlacklistDismissListener(update, uid, did, activity, logMsg, "update", listener) })

    /**
     * Sends a login centre request: a failure ends the login; a blacklisted user sees the popup,
     * whose dismiss listener (made by blacklisted) ends it; otherwise account is signed in.
     */
    private fun <T : ProtocolApi<LoginCenterResponse>> loginCenter(
        protocol: Protocol<T>, type: Auth.LoginType, apiName: String, listener: Auth.AuthLoginListener,
        account: (T) -> Auth.Account, blacklisted: (T, Activity, String) -> MaintenanceDialog.OnDismissListener
    ) = protocol.request { api ->
        val response = api.response
        val blacklist = response.blacklist
        when {
            response.isFailure -> onLoginFail(
                response.failure(apiName, ResultAPI.Code.AuthInvalidUser, "the server refused the user", ResultAPI.Code.AuthNetworkError),
                type, apiName, listener
            )
            blacklist != null -> showBlacklist(blacklist) { blacklisted(api, it, blacklist.message) }
            else -> signedIn(account(api), type, apiName, listener)
        }
    }

    /** A login that went through; an account login that replaces a guest hands the guest on as used. */
    private fun signedIn(account: Auth.Account, type: Auth.LoginType, apiName: String, listener: Auth.AuthLoginListener) {
        val used = currentAccount?.takeIf { type == Auth.LoginType.ACCOUNT && it.uid == null }
        loginType = Auth.LoginType.AUTO
        setCurrentAccount(account)
        isLoginInProgress = false
        onLoginFinish(ResultAPI(), type, account, used, apiName, listener)
    }

    /** The blacklist popup, in a HiveUiActivity; the listener made for that activity ends the login. */
    private fun showBlacklist(info: Auth.AuthMaintenanceInfo, dismissListener: (Activity) -> MaintenanceDialog.OnDismissListener) {
        mainHandler.post {
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    MaintenanceDialog(activity, info, dismissListener(activity)).show()
                }
            })
        }
    }

    fun onLoginFinish(result: ResultAPI, type: Auth.LoginType, account: Auth.Account?, usedAccount: Auth.Account?, apiName: String, listener: Auth.AuthLoginListener) {
        mainHandler.post {
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$result")
            listener.onAuthLogin(result, type, account, usedAccount)
        }
    }

    fun onLoginFail(result: ResultAPI, type: Auth.LoginType, apiName: String, listener: Auth.AuthLoginListener) {
        isLoginInProgress = false
        onLoginFinish(result, type, null, null, apiName, listener)
    }
}
