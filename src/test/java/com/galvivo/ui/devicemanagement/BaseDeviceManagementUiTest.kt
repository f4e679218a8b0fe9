/*
 * Checks the shared device-management screen through a bare subclass that uses the base layout.
 * show() launches a HiveUiActivity from the game activity, and shown() builds it from the recorded
 * intent. Button presses, the back press and destruction are then mapped to OnBaseButtonListener
 * calls, which are collected in events.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.galvivo.TestSdk
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BaseDeviceManagementUiTest {
    private class Screen(activity: Activity) : BaseDeviceManagementUi(activity, R.layout.hive_device_management_base)

    private val events = ArrayList<String>()
    private val listener = object : OnBaseButtonListener {
        override fun onActive() { events += "active" }
        override fun onCancel() { events += "cancel" }
        override fun onClose() { events += "close" }
    }

    private fun shown(listener: OnBaseButtonListener?): Pair<Screen, ActivityController<HiveUiActivity>> {
        TestSdk.start()
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val screen = Screen(game)
        screen.show(listener)
        return screen to Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
    }

    @Test fun showsItsLayoutAndReportsActiveCancelAndClose() {
        val (screen, controller) = shown(listener)
        val activity = controller.get()
        assertTrue(screen.isShowing && screen.isActive)
        val active = activity.findViewById<TextView>(R.id.hive_device_management_active_button)
        // The active button's background is created from its drawable resource, and its text uses
        // the active font colour.
        assertEquals(R.drawable.hive_device_management_button_active, shadowOf(active.background).createdFromResId)
        assertEquals(activity.getColor(R.color.hive_device_management_font_active), active.currentTextColor)

        active.performClick()
        activity.findViewById<View>(R.id.hive_device_management_cancel_button).performClick()
        activity.findViewById<View>(R.id.hive_device_management_button_close).performClick()
        // A back press is reported as a cancel, the same as the cancel button.
        @Suppress("DEPRECATION") activity.onBackPressed()
        TestSdk.idle()
        assertEquals(listOf("active", "cancel", "close", "cancel"), events)
        // With a listener present, none of these presses finished the activity.
        assertFalse(activity.isFinishing)

        // Closed by the system rather than by finish(): reported as a close.
        controller.pause().stop().destroy()
        TestSdk.idle()
        // After destruction, the screen also no longer counts as showing.
        assertEquals("close", events.last())
        assertFalse(screen.isShowing)
    }

    @Test fun withoutAListenerAButtonFinishesTheScreen() {
        val activity = shown(null).second.get()
        // With no listener to receive it, the cancel press finishes the activity itself.
        activity.findViewById<View>(R.id.hive_device_management_cancel_button).performClick()
        TestSdk.idle()
        assertTrue(activity.isFinishing)
    }
}
