package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/**
 * What a screen does inside the HiveUiActivity that HiveUiActivity.launch starts for it. The
 * activity hands it each callback; every callback defaults to nothing.
 */
open class OnActivityLifecycle {
    internal var calledFinish = false

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onDestroy(activity: Activity) {}
    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /** true when the screen has handled the back press. */
    open fun onBackPressed(): Boolean = false

    /** true once the activity was finished, as opposed to destroyed for a recreation. */
    fun isCalledFinish() = calledFinish
}
