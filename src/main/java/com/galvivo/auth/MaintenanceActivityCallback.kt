/*
 * Shows a maintenance dialog inside an activity and turns the way that dialog closes into a
 * maintenance result for the caller. onCreate builds the dialog with its dismiss listener and
 * shows it. Each dismissal path finishes the activity, then posts to the main looper a callback
 * log line and the call to authMaintenanceListener. A plain dismissal reports SUCCESS with the
 * notice in the message, while a button dismissal maps the action to a code with an empty message.
 * onDestroy dismisses the dialog only when isCalledFinish() is false.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

internal class MaintenanceActivityCallback(
    val authMaintenanceInfo: Auth.AuthMaintenanceInfo,
    val notice: GetNotice,
    val apiName: String,
    val authMaintenanceListener: Auth.AuthMaintenanceListener
) : OnActivityLifecycle() {

    /**
     * This is assigned in onCreate and read in onDestroy, so onCreate must run first; reading an
     * unset lateinit property throws.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The listener captures the activity passed to this onCreate, so the finish calls below
        // act on that instance.
        dialog = MaintenanceDialog(activity, authMaintenanceInfo, object: MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                activity.finish()
                // Report the result on the main thread once the host activity is finishing
                Handler(Looper.getMainLooper()).post {
                    // The notice is put into the message through its string form.
                    val result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                    LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$result")
                    authMaintenanceListener.onAuthMaintenance(result, authMaintenanceInfo)
                }
            }

            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                activity.finish()
                Handler(Looper.getMainLooper()).post {
                    // DONE is the only action that gives SUCCESS. For example, OPEN_URL gives
                    // NEED_EXIT with AuthMaintenanceActionOpenURL_DoExit, and actions not listed
                    // get the default exit code.
                    val result = when(buttonAction) {
                        Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthMaintenanceTimeover_DoExit, "")
                        Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, "")
                        Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthMaintenanceActionExit_DoExit, "")
                        Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthMaintenanceActionDone, "")
                        else -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit, "")
                    }
                    // The same result is logged and then handed to the listener, on both dismissal
                    // paths.
                    LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$result")
                    authMaintenanceListener.onAuthMaintenance(result, authMaintenanceInfo)
                }
            }

        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is closed before the superclass handles the destroy.
        if (!isCalledFinish()) dialog.dismiss()
        super.onDestroy(activity)
    }

}
