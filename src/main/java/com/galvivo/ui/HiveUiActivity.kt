/*
 * Links each HiveUiActivity instance to the lifecycle it hosts, using an id passed in the intent.
 * launch stores the lifecycle in a static map under a new id and puts that id in the intent.
 * onCreate looks the id up and then forwards every callback to that lifecycle. onDestroy removes
 * the map entry unless the instance is being recreated, so a recreated instance still finds its
 * lifecycle.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import com.prilerex.hivecore.HiveCoreInitializer

/**
 * The SDK's host activity: it shows whatever the OnActivityLifecycle handed to [launch] builds in
 * it, and passes it each callback.
 */
class HiveUiActivity : Activity() {
    /**
     * -1 never matches a stored id, since ids start at 0, so an intent without the extra finds no
     * lifecycle.
     */
    private var lifecycleId = -1
    private var lifecycle: OnActivityLifecycle? = null

    /** true while this instance is being destroyed to be recreated. */
    var isRecreate = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleId = intent.getIntExtra(EXTRA_LIFECYCLE, -1)
        lifecycle = lifecycles[lifecycleId]
        // Without a lifecycle, because the id is missing or its entry was already removed, the
        // activity closes without calling anything.
        if (lifecycle == null) {
            finish()
            return
        }
        // The orientation is only changed when the extra is present; otherwise the activity's own
        // setting stays.
        if (intent.hasExtra(EXTRA_ORIENTATION)) {
            requestedOrientation = intent.getIntExtra(EXTRA_ORIENTATION, requestedOrientation)
        }
        if (intent.getBooleanExtra(EXTRA_CLEAR_BACKGROUND, false)) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Called last, so the lifecycle builds its content on a window whose orientation and
        // background are already set.
        lifecycle?.onCreate(this, savedInstanceState)
    }

    override fun onDestroy() {
        lifecycle?.onDestroy(this)
        // Keeping the entry during recreate lets the new instance, started from the same intent,
        // find the same lifecycle.
        if (!isRecreate) lifecycles.remove(lifecycleId)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lifecycle?.onConfigurationChanged(this, newConfig)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The lifecycle returns true to consume back; false, or no lifecycle, falls through to the
        // default behaviour.
        if (lifecycle?.onBackPressed() != true) super.onBackPressed()
    }

    override fun finish() {
        // The flag is set before super.finish, so the lifecycle can tell that its activity is
        // closing on request.
        lifecycle?.calledFinish = true
        super.finish()
    }

    override fun recreate() {
        // Must be set before super.recreate, which leads to onDestroy, where the flag is read.
        isRecreate = true
        super.recreate()
    }

    fun setFullScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    companion object {
        private const val EXTRA_LIFECYCLE = "hive_ui_activity_lifecycle"
        private const val EXTRA_ORIENTATION = "hive_ui_activity_orientation"
        internal const val EXTRA_CLEAR_BACKGROUND = "hive_ui_clear_background"

        /**
         * Shared by every instance and launch; reads and writes of nextId happen under this map's
         * lock.
         */
        private val lifecycles = HashMap<Int, OnActivityLifecycle>()
        private var nextId = 0

        fun launch(context: Context?, lifecycle: OnActivityLifecycle) = launch(context, Intent(), lifecycle)

        /** Starts the activity for lifecycle, with intent's extras; from a non-activity context in a new task. */
        fun launch(context: Context?, intent: Intent, lifecycle: OnActivityLifecycle) {
            val from = context ?: HiveCoreInitializer.initContext
            // The id is taken and stored in one synchronized block, so concurrent launches get
            // distinct ids; each launch moves nextId up by one.
            val id = synchronized(lifecycles) { nextId++.also { lifecycles[it] = lifecycle } }
            // Clears the flag a previous run of the same lifecycle object may have left set.
            lifecycle.calledFinish = false
            intent.setClass(from, HiveUiActivity::class.java).putExtra(EXTRA_LIFECYCLE, id)
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-activity context, such as the initializer's context used when context is null.
            if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            from.startActivity(intent)
        }
    }
}
