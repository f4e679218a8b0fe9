package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.galvivo.TestSdk
import com.prilerex.hivecore.HiveContext
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Checks that HiveUiActivity.launch starts a real activity that forwards its lifecycle to the
 * OnActivityLifecycle passed in. It also checks that Resource looks up layouts, views and strings
 * by name. The lifecycle object records each forwarded event in events. At destroy it also records
 * whether finish() was called and whether the activity is being recreated.
 */
@RunWith(RobolectricTestRunner::class)
class HiveUiActivityTest {
    private val events = ArrayList<String>()
    private val lifecycle = object : OnActivityLifecycle() {
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) { events += "create" }
        override fun onDestroy(activity: Activity) { events += "destroy finish=${isCalledFinish()} recreate=${(activity as HiveUiActivity).isRecreate}" }
        // Returning true consumes the back press, which is why the activity is still not finishing
        // afterwards.
        override fun onBackPressed() = true.also { events += "back" }
    }

    private fun launched(): ActivityController<HiveUiActivity> {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric only records the intent that the game activity starts, so the HiveUiActivity
        // is built from it. The orientation extra set here is what the first test sees applied.
        HiveUiActivity.launch(game, Intent().putExtra("hive_ui_activity_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), lifecycle)
        val started = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(HiveUiActivity::class.java, started).setup()
    }

    @Test fun launchRunsTheLifecycleInARealActivity() {
        TestSdk.start()
        val controller = launched()
        val activity = controller.get()
        assertEquals(listOf("create"), events)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // Calling finish() before the destroy is what makes onDestroy see finish=true.
        activity.finish()
        controller.pause().stop().destroy()
        assertEquals(listOf("create", "back", "destroy finish=true recreate=false"), events)
    }

    @Test fun recreateIsNoFinish() {
        TestSdk.start()
        val activity = launched().get()
        // Recreation destroys this instance without finish and creates a new one. Both instances
        // report to the same lifecycle object, so create appears twice.
        activity.recreate()
        TestSdk.idle()
        assertTrue(events.contains("destroy finish=false recreate=true"))
        assertEquals(2, events.count { it == "create" })
    }

    @Test fun resourcesAreFoundByName() {
        TestSdk.start()
        val activity = launched().get()
        val layout = Resource.getLayoutId(activity, "hive_authv4_helper_conflict_popup")
        activity.setContentView(layout)
        // The id found by name is the same one the generated R class holds, so both lookups return
        // the same view.
        assertSame(activity.findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_title")), activity.findViewById<android.widget.TextView>(com.galvivo.R.id.hive_helper_conflict_dialog_title))
        assertEquals("OK", Resource.getString("hive_authv4helper_dialog_ok"))
        // Missing names give 0 for ids and null for strings instead of throwing.
        assertEquals(0, Resource.getLayoutId(activity, "no_such_layout"))
        assertEquals(0, Resource.getViewId(activity, "no_such_view"))
        assertEquals(0, Resource.getDrawableId(activity, "no_such_drawable"))
        assertNull(Resource.getString("no_such_string"))
        // The string lookup returns the same text after the locale is switched to Japanese.
        HiveContext.updateLocale("ja")
        assertEquals(Locale("ja"), HiveContext.getSystemLocale())
        assertEquals("OK", Resource.getString("hive_authv4helper_dialog_ok"))
    }
}
