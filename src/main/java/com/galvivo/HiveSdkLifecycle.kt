package com.galvivo

import android.app.Activity
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Logger

/**
 * Receives the game's activity events and the SDK's account events, and passes them on to the
 * SDK's modules.
 */
object HiveSdkLifecycle : HiveActivity.HiveActivityLifecycleListener, HiveLifecycle.HiveLifecycleListener {
    private const val TAG = "HiveSdkLifecycle"

    override fun onActivityResumed(activity: Activity) = Logger.d(TAG, "onActivityResumed: ${activity.javaClass.simpleName}")
    override fun onActivityPaused(activity: Activity) = Logger.d(TAG, "onActivityPaused: ${activity.javaClass.simpleName}")
    override fun onActivityDestroyed(activity: Activity) = Logger.d(TAG, "onActivityDestroyed: ${activity.javaClass.simpleName}")

    override fun onSetupFinished() = Logger.d(TAG, "onSetupFinished")
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) = Logger.d(TAG, "onSignIn: ${hiveAccount.vid}")
    override fun onSignOut() = Logger.d(TAG, "onSignOut")
}
