/*
 * Base for device-management screens that run inside a separately launched HiveUiActivity. show()
 * launches that activity with this object as its lifecycle callback. onCreate() then inflates the
 * given layout and wires the close, active and cancel buttons, and refresh() restyles the active
 * button from isActive. Button presses, back presses and a destroy nobody asked for are routed to
 * the listener's onActive, onCancel or onClose on the main thread; with no listener the activity
 * is just finished. isShowing and launchActivity are set in onCreate and cleared in onDestroy.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

abstract class BaseDeviceManagementUi(private val parentActivity: Activity, private val layoutResId: Int) : OnActivityLifecycle() {

    protected val tag = this::class.java.simpleName
    /**
     * True only between onCreate and onDestroy of the launched activity; show() and refresh() both
     * check it.
     */
    var isShowing = false
        protected set
    /**
     * Seeded in onCreate from the enabled state the layout gives the active button; subclasses can
     * change it and call refresh() to restyle the button.
     */
    var isActive = false
        protected set

    protected open var listener: OnBaseButtonListener? = null
    protected var launchActivity: Activity? = null

    protected var closeButton: AppCompatImageView? = null
    protected var activeButton: TextView? = null
    protected var cancelButton: TextView? = null

    /**
     * Returns early while a screen is already up; otherwise it stores the listener for the button
     * callbacks and passes the current system orientation to the launched activity as an intent
     * extra.
     */
    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[DeviceManagement] $tag - show()")
        if (isShowing) {
            return
        }

        this.listener = listener

        val orientation = Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)
        val intent = Intent().apply {
            putExtra("hive_ui_activity_orientation", orientation)
        }

        HiveUiActivity.launch(parentActivity, intent, this)
    }

    /**
     * Does nothing before onCreate has run or after onDestroy. The work runs on the launched
     * activity's UI thread. The active button's background and text color are read from four theme
     * attributes, so the theme must define all of them.
     */
    open fun refresh() {
        Logger.d("[DeviceManagement] $tag - refresh()")
        if (!isShowing) {
            Logger.d("[DeviceManagement] $tag - refresh, is not showing")
            return
        }

        launchActivity?.let { activity ->
            activity.runOnUiThread {
                if (isActive) {
                    activeButton?.isEnabled = true
                    val typedValue = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, typedValue, true)
                    val buttonActive = ContextCompat.getDrawable(activity, typedValue.resourceId)
                    activeButton?.background = buttonActive

                    val typedValue2 = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, typedValue2, true)
                    val fontColorActive = ContextCompat.getColor(activity, typedValue2.resourceId)
                    activeButton?.setTextColor(fontColorActive)
                } else {
                    activeButton?.isEnabled = false
                    val typedValue = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, typedValue, true)
                    val buttonInActive = ContextCompat.getDrawable(activity, typedValue.resourceId)
                    activeButton?.background = buttonInActive

                    val typedValue2 = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, typedValue2, true)
                    val fontColorInActive = ContextCompat.getColor(activity, typedValue2.resourceId)
                    activeButton?.setTextColor(fontColorInActive)
                }
            }
        }
    }

    open fun finish() {
        launchActivity?.finish()
    }

    /**
     * Posted to the main looper, so the listener is called later on the UI thread rather than
     * inside the current call; when listener is null the screen finishes itself instead. onCancel
     * and onClose follow the same pattern.
     */
    open fun onActive() {
        Handler(Looper.getMainLooper()).post {
            listener?.onActive() ?: run {
                finish()
            }
        }
    }

    open fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel() ?: run {
                finish()
            }
        }
    }

    open fun onClose() {
        Handler(Looper.getMainLooper()).post {
            listener?.onClose() ?: run {
                finish()
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[DeviceManagement] $tag - onCreate()")
        // Kept so that refresh() and finish() can reach the activity.
        launchActivity = activity
        isShowing = true

        activity.setContentView(layoutResId)
        if (activity is HiveUiActivity) {
            activity.setFullScreen()
        }

        closeButton = activity.findViewById<View>(R.id.hive_device_management_button_close) as? AppCompatImageView
        closeButton?.run {
            this.setVisibleEffect(
                startValueOfOffAlpha = 1f,
                endValueOfOffAlpha = 0.8f,
                callback = { onClose() }
            )
        }

        activeButton = activity.findViewById<View>(R.id.hive_device_management_active_button) as? TextView
        activeButton?.run {
            isActive = this.isEnabled
            this.setTouchEffect(callback = { onActive() })
        }

        cancelButton = activity.findViewById<View>(R.id.hive_device_management_cancel_button) as? TextView
        cancelButton?.run {
            this.setTouchEffect(colorOfOnAlpha = Color.argb(117, 255, 255, 255) /* 46% */, callback = { onCancel() })
        }

        // Applies the initial styling; isShowing was set above, so the guard in refresh() passes.
        refresh()
    }

    override fun onDestroy(activity: Activity) {
        Logger.d("[DeviceManagement] $tag - onDestroy()")
        // A recreate started by onConfigurationChanged is not a dismissal. So onClose is reported
        // only when the destroy was neither a finish (as isCalledFinish() reports) nor a recreate.
        val isRecreate = (activity as? HiveUiActivity)?.isRecreate ?: false
        if (!isCalledFinish() && !isRecreate) {
            onClose()
        }
        // onClose was only posted, so when it runs launchActivity is already null and its fallback
        // finish() does nothing.
        isShowing = false
        launchActivity = null
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        Logger.d("[DeviceManagement] $tag - onConfigurationChanged()")
        // Recreating runs onCreate again, which re-inflates the layout for the new configuration
        // and reapplies refresh().
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        // Back is treated as cancel; true is returned in every case.
        onCancel()
        return true
    }
}
