package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.prilerex.hivecore.Logger

/**
 * Receives the game's activity events and the SDK's account events, and passes them on to the
 * SDK's modules.
 */
object HiveSdkLifecycle : HiveActivity.HiveActivityLifecycleListener, HiveLifecycle.HiveLifecycleListener {
    private const val TAG = "HiveSdkLifecycle"

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
    override fun onActivityStarted(activity: Activity) = AuthV4ProviderAdapter.onActivityStarted()
    override fun onActivityResumed(activity: Activity) {
        Logger.d(TAG, "onActivityResumed: ${activity.javaClass.simpleName}")
        AnalyticsImpl.onResume()
        IAPV4Impl.onResume(activity)
        AuthV4ProviderAdapter.onActivityResumed(activity)
    }
    override fun onActivityPaused(activity: Activity) {
        Logger.d(TAG, "onActivityPaused: ${activity.javaClass.simpleName}")
        AnalyticsImpl.onPause()
        IAPV4Impl.onPause(activity)
    }
    override fun onActivityStopped(activity: Activity) = AuthV4ProviderAdapter.onActivityStopped()
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
    override fun onActivityDestroyed(activity: Activity) {
        Logger.d(TAG, "onActivityDestroyed: ${activity.javaClass.simpleName}")
        // The stores end with the game's activities, not with the SDK's own screens (a Lebi charge page among them).
        if (activity !is HiveUiActivity && activity !is NewsV2Activity) IAPV4Impl.onDestroy(activity)
        AuthV4ProviderAdapter.onActivityDestroyed()
    }
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    // Analytics starts once the SDK is set up, by either path, from the providers config it was handed.
    override fun onSetupFinished() {
        Logger.d(TAG, "onSetupFinished")
        AnalyticsImpl.setup()
    }
    override fun onInitializeFinished() = AnalyticsImpl.setup()
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        Logger.d(TAG, "onSignIn: ${hiveAccount.vid}")
        AnalyticsImpl.setCustomUserId(hiveAccount.vid)
    }
    override fun onSignOut() {
        Logger.d(TAG, "onSignOut")
        AnalyticsImpl.setCustomUserId(null)
    }
}
