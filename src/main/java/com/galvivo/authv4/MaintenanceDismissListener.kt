/*
 * Turns a maintenance dialog's dismissal into a call to an AuthV4MaintenanceListener. Both paths
 * post to the main looper handler, so the listener runs there, and each logs the result before
 * calling it. A plain dismiss forwards the ResultAPI given at construction. A button dismiss
 * builds a new result from the action: DONE gives SUCCESS, and every other action gives NEED_EXIT
 * with a code specific to that action. The same maintenanceInfoList instance is passed in both
 * paths.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog

internal class MaintenanceDismissListener(
    private val apiName: String,
    private val resultApi: ResultAPI,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
) : MaintenanceDialog.OnDismissListener
{
    // A dismissal without a button action reports the stored resultApi unchanged.
    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
            listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
        }
    }
    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        AuthV4Impl.mainLooperHandler.post {
            // Only DONE lets the app continue; TIMEOVER, OPEN_URL and EXIT each map to a distinct
            // exit code.
            val result = when(buttonAction){
                Auth.AuthMaintenanceActionType.TIMEOVER -> {
                    ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
                }
                Auth.AuthMaintenanceActionType.OPEN_URL -> {
                    ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
                }
                Auth.AuthMaintenanceActionType.EXIT -> {
                    ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
                }
                Auth.AuthMaintenanceActionType.DONE -> {
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4MaintenanceActionDone, "")
                }
                else -> ResultAPI(ResultAPI.NEED_EXIT, ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
            }
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener.onAuthV4Maintenance(result, maintenanceInfoList)
        }
    }
}
