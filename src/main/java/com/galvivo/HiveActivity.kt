package com.galvivo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.prilerex.hivecore.HiveCoreInitializer

/**
 * Follows the game's activities through the application's lifecycle callbacks: keeps the most
 * recent one and hands each event to the registered listeners, in registration order.
 */
object HiveActivity : Application.ActivityLifecycleCallbacks {

    lateinit var recentActivity: Activity
    @JvmName("getRecentActivityFn") fun getRecentActivity(): Activity? = if (isActivityInitialized()) recentActivity else null

    fun isActivityInitialized() = ::recentActivity.isInitialized

    private val listeners = ArrayList<HiveActivityLifecycleListener>()

    /**
     * Also hooks this object into the current application, once per application.
     */
    fun registerHiveActivityLifecycleListeners(listener: HiveActivityLifecycleListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
        (HiveCoreInitializer.initContext as? Application)?.run {
            unregisterActivityLifecycleCallbacks(this@HiveActivity)
            registerActivityLifecycleCallbacks(this@HiveActivity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        recentActivity = activity
        listeners.forEach { it.onActivityCreated(activity, savedInstanceState) }
    }

    override fun onActivityStarted(activity: Activity) = listeners.forEach { it.onActivityStarted(activity) }

    override fun onActivityResumed(activity: Activity) {
        recentActivity = activity
        listeners.forEach { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) = listeners.forEach { it.onActivityPaused(activity) }
    override fun onActivityStopped(activity: Activity) = listeners.forEach { it.onActivityStopped(activity) }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        listeners.forEach { it.onActivitySaveInstanceState(activity, outState) }
    override fun onActivityDestroyed(activity: Activity) = listeners.forEach { it.onActivityDestroyed(activity) }

    /**
     * The platform has no application-wide callback for activity results: the game's activity
     * hands each one on from its own onActivityResult.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    /**
     * Every method defaults to a no-op, so a listener overrides only the events it needs.
     */
    interface HiveActivityLifecycleListener {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        fun onActivityStarted(activity: Activity) {}
        fun onActivityResumed(activity: Activity) {}
        fun onActivityPaused(activity: Activity) {}
        fun onActivityStopped(activity: Activity) {}
        fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        fun onActivityDestroyed(activity: Activity) {}
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    }
}
