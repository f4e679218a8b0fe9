/*
 * Checks what app start does under Robolectric. The startup provider runs the core initializer
 * before the SDK's and sets the SDK version. It looks up the install referrer unless Property
 * already holds one. It also registers the lifecycle listener that logs activity and sign-out
 * events. The logging switch and both referrer holders are static, so reset() clears them after
 * each test.
 */
package com.galvivo

import android.app.Activity
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After fun reset() {
        Logger.logEnable = false
        InstallReferrerClient.storeReferrer = null
        AnalyticsReferrerSender.referrer = null
    }

    /**
     * Polls every 10 ms and gives up after 5 seconds without failing, so the assertions that
     * follow report a condition that never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test fun startRunsBothInitializersInOrderAndWiresTheLifecycle() {
        Logger.logEnable = true
        InstallReferrerClient.storeReferrer = "utm_source=store"
        TestSdk.start()

        val lines = ShadowLog.getLogs().map { it.msg }
        val core = lines.indexOf("HiveCoreInitializer created.")
        val sdk = lines.indexOf("HiveInitializer  initialization successful")
        // The range check fails if either line is missing (index -1) or the SDK's line came first.
        assert(core in 0 until sdk) { lines.toString() }
        assertEquals("4.16.4.0", Configuration.sdkVersion)

        // No referrer was stored, so the lookup runs and keeps what the store answers.
        waitFor { AnalyticsReferrerSender.referrer != null }
        assertEquals("utm_source=store", Property.INSTANCE.getValue("auth.referrer"))
        assertEquals("utm_source=store", AnalyticsReferrerSender.referrer)

        // setup() resumes the activity and pause() pauses it, which the lifecycle listener logs as
        // the first two events; onSignOut adds the third.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause().get()
        assertSame(activity, HiveActivity.recentActivity)
        HiveLifecycle.onSignOut()
        val events = ShadowLog.getLogsForTag("HiveSdkLifecycle").map { it.msg }
        assertEquals(listOf("onActivityResumed: Activity", "onActivityPaused: Activity", "onSignOut"), events)
    }

    @Test fun storedReferrerSkipsTheLookup() {
        HiveCoreInitializer.initContext = RuntimeEnvironment.getApplication()
        Property.INSTANCE.deletePropertyFile()
        Property.INSTANCE.setValue("auth.referrer", "kept")
        InstallReferrerClient.storeReferrer = "new"
        Logger.logEnable = true
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")

        // A fixed wait rather than waitFor: the expected referrer is the one already stored, so
        // there is no change to poll for.
        Thread.sleep(200)
        assertEquals("kept", AnalyticsReferrerSender.referrer)
        assertEquals("kept", Property.INSTANCE.getValue("auth.referrer"))
        // The debug line shows the lookup was skipped, not merely that its answer was ignored.
        assert(ShadowLog.getLogs().any { it.type == Log.DEBUG && it.msg == "Already have referrer." })
    }
}
