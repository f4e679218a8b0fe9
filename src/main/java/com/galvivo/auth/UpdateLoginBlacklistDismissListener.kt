/*
 * Ends a login made through an Update request whose user is blacklisted, once the dialog shown for
 * the blacklist closes. A plain dismissal keeps the account signed in: it stores the vid and
 * session key from the Update response, sets the login type to AUTO and reports the blacklist code
 * through onLoginFinish. A dismissal through a button reports through onLoginFail, with a code
 * chosen by the button. Both paths clear AuthImpl.isLoginInProgress and finish the host activity
 * before the listener is reached, and both report the login type as ACCOUNT.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface

import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.ResultAPI

internal class UpdateLoginBlacklistDismissListener(
    val update: Update,
    val uid: String?,
    val did: String,
    val activity: Activity,
    val logMsg: String,
    val apiName: String,
    val listener: Auth.AuthLoginListener
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        // The account is kept signed in, but the login result carries the blacklist code
        AuthImpl.loginType = Auth.LoginType.AUTO
        // The account fields come from update.response, while uid (which may be null) and did come
        // from the constructor.
        AuthImpl.setCurrentAccount(Auth.Account(
            vid = update.response.accountVid,
            uid = uid,
            did = did,
            sessionKey = update.response.accountSessionkey
        ))
        AuthImpl.isLoginInProgress = false

        activity.finish()

        val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthUserInBlacklist, logMsg)
        // The account read back here is the one stored just above; the result is RESPONSE_FAIL
        // even though the session is kept.
        AuthImpl.onLoginFinish(result, Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, apiName, listener)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        AuthImpl.isLoginInProgress = false

        activity.finish()

        // Only DONE maps to SUCCESS. For example, EXIT gives NEED_EXIT with
        // AuthUserInBlacklistActionExit_DoExit, and any unlisted action takes the default exit
        // code.
        val result = when(buttonAction) {
            Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
            Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
            Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
            Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
            else -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
        }
        AuthImpl.onLoginFail(result, Auth.LoginType.ACCOUNT, apiName, listener)

    }

}
