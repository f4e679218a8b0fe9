/*
 * Builds a modal notice from an Auth.AuthMaintenanceInfo and reports its close to an
 * OnDismissListener. The button and the countdown both go through end, which reports the action,
 * while any other dismissal reports plain onDismiss. The ended flag decides which came first, and
 * it stops the pending countdown ticks so none fires after the close.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.TextView
import com.galvivo.Auth
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.prilerex.hivecore.startActivityCatching

/**
 * A maintenance popup: its title, message and one button. OPEN_URL opens the page first; a
 * countdown closes it as TIMEOVER. Only a DONE notice can be closed without its button. The
 * listener hears how it ended, once.
 */
class MaintenanceDialog(
    activity: Activity,
    private val info: Auth.AuthMaintenanceInfo,
    private val listener: OnDismissListener
) : Dialog(activity) {

    interface OnDismissListener {
        fun onDismiss(dialog: DialogInterface)
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var ended = false
    /**
     * Seconds left on the timer; each tick is posted one second after the last and lowers it by
     * one.
     */
    private var remaining = info.remainingTime

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(Resource.getLayoutId(activity, "hive_maintenance_popup"))
        setCancelable(info.button == Auth.AuthMaintenanceActionType.DONE)

        findViewById<TextView>(Resource.getViewId(activity, "hive_maintenance_title")).text = info.title
        findViewById<TextView>(Resource.getViewId(activity, "hive_maintenance_message")).text = info.message
        findViewById<TextView>(Resource.getViewId(activity, "hive_maintenance_button")).apply {
            text = Resource.getString(
                when (info.button) {
                    Auth.AuthMaintenanceActionType.OPEN_URL -> "hive_maintenance_button_open_url"
                    Auth.AuthMaintenanceActionType.EXIT -> "hive_maintenance_button_exit"
                    else -> "hive_maintenance_button_ok"
                }
            )
            setTouchEffect { end(info.button) }
        }
        setOnDismissListener {
            if (!ended) {
                handler.removeCallbacksAndMessages(null)
                ended = true
                listener.onDismiss(this)
            }
        }
        // With no time left there is no countdown, and the timer view keeps the visibility its
        // layout gives it.
        if (remaining > 0) countDown(findViewById(Resource.getViewId(activity, "hive_maintenance_timer")))
    }

    private fun countDown(timer: TextView) {
        timer.visibility = View.VISIBLE
        // A missing format string falls back to the bare number.
        timer.text = String.format(Resource.getString("hive_maintenance_timer") ?: "%d", remaining)
        // The post-decrement compares the old value. With remaining 2, the ticks show 2, 1 and
        // then 0, and the third tick, seeing 0, ends as TIMEOVER about two seconds after opening.
        if (remaining-- <= 0) end(Auth.AuthMaintenanceActionType.TIMEOVER)
        else handler.postDelayed({ countDown(timer) }, 1000)
    }

    private fun end(action: Auth.AuthMaintenanceActionType) {
        if (ended) return
        ended = true
        handler.removeCallbacksAndMessages(null)
        // A blank or missing url skips the page but still ends with OPEN_URL.
        if (action == Auth.AuthMaintenanceActionType.OPEN_URL && !info.url.isNullOrBlank()) {
            context.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)))
        }
        // dismiss fires the dismiss listener, which finds ended already set, so only the action
        // callback below reaches the listener.
        dismiss()
        listener.onDismissWithButtonAction(this, action)
    }
}
