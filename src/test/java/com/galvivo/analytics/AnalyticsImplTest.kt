package com.galvivo.analytics

import android.app.Activity
import com.adjust.sdk.Adjust
import com.android.installreferrer.api.InstallReferrerClient
import com.appsflyer.AppsFlyerLib
import com.galvivo.TestSdk
import com.galvivo.analytics.provider.AnalyticsProviderAdjust
import com.galvivo.analytics.provider.AnalyticsProviderAppsFlyer
import com.galvivo.analytics.provider.AnalyticsProviderFirebase
import com.galvivo.analytics.provider.AnalyticsProviderSingular
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.google.firebase.analytics.FirebaseAnalytics
import com.prilerex.hivecore.Configuration
import com.singular.sdk.Singular
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.security.MessageDigest

/**
 * Analytics as the SDK drives it: setup hands HiveLifecycle the providers config, which starts the providers
 * named in it. The providers read their config once per process, so every test here uses the same one.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsImplTest {
    private val config = """{"google":{},
        "adjust":{"@key":"adjTok","@secretId":"1","@info1":"2","@info2":"3","@info3":"4","@info4":"5","events":[
          {"@name":"level_up","@value":"adjLvl"},{"@name":"purchase","@value":"adjBuy"},
          {"@name":"sdk_begin","@value":"adjBegin"},{"@name":"review_click_later","@value":"adjLater"}]},
        "appsflyer":{"@key":"afKey","events":[{"@name":"level_up","@value":"af_level"}]},
        "firebase":{"events":[{"Event":[{"Name":"level_up","Value":"fb_level"},{"Name":"purchase","Value":" fb_buy "}]}]},
        "singular":{"@id":[{"Info":{"Value":"singId"}}],"@key":[{"Info":{"Value":"singKey"}}],
          "events":[{"Event":[{"Name":"level_up","Value":"sing_level"}]}]}}"""
    private val providers = listOf(AnalyticsProviderAdjust, AnalyticsProviderAppsFlyer, AnalyticsProviderFirebase, AnalyticsProviderSingular)
    private val af get() = AppsFlyerLib.getInstance()
    private val fb get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
    private lateinit var activity: ActivityController<Activity>

    /** Starts the SDK as on a device, with an activity created, then finishes setup with this config. */
    private fun setup(config: String = this.config, beforeSetup: () -> Unit = {}) {
        TestSdk.start()
        beforeSetup()
        Property.INSTANCE.setValue("push.regid_fcm", "fcm1")
        Configuration.serverId = "s1"
        Configuration.analyticsId = "a4"
        activity = Robolectric.buildActivity(Activity::class.java).create()
        HiveLifecycle.onSetupFinished(JSONObject(config), null, "did1")
    }

    private fun sent() = listOf(Adjust.events.map { it.eventToken }, af.events.map { it.name },
        fb.events.map { it.name }, Singular.events.map { it.name })

    @After fun reset() {
        providers.forEach { it.isEnable = false }
        HiveLifecycle.hiveConfigProviders = null
        HiveLifecycle.isSetup = false
        HiveLifecycle.isStandAlone = true
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        Configuration.serverId = ""
        Configuration.analyticsId = null
        Configuration.ageGateU13 = false
        InstallReferrerClient.storeReferrer = null
        AnalyticsReferrerSender.referrer = null
        Adjust.config = null; Adjust.events.clear(); Adjust.sessionCallbackParameters.clear(); Adjust.referrer = null
        af.events.clear(); af.started = false; af.customerUserId = null
        fb.events.clear(); fb.collectionEnabled = true; fb.userId = null
        Singular.config = null; Singular.events.clear(); Singular.under13 = false; Singular.customUserId = null; Singular.referrer = null
    }

    @Test fun providersStartFromTheirConfig() {
        setup()
        assertEquals(listOf(true, true, true, true), providers.map { it.isEnable() })
        with(Adjust.config) {
            assertEquals("adjTok" to "production", appToken to environment)
            assertEquals(listOf(1L, 2, 3, 4, 5), appSecret.toList())
        }
        assertEquals("did1", Adjust.sessionCallbackParameters["did"])
        assertEquals("fcm1", Adjust.pushToken)
        assertEquals(listOf("afKey", true, "fcm1"), listOf(af.devKey, af.started, af.uninstallToken))
        assertEquals(listOf("singId", "singKey", "fcm1"), listOf(Singular.config.apiKey, Singular.config.secret, Singular.fcmDeviceToken))
    }

    // The providers keep the config they first read, so this runs in a process of its own (another sandbox).
    @Config(instrumentedPackages = ["com.galvivo.analytics.provider"])
    @Test fun providersWithoutTheirKeyStayOff() {
        setup("""{"adjust":{"events":[{"@name":"level_up","@value":"adjLvl"}]},"appsflyer":{"@key":" "},
            "singular":{"@key":[{"Info":{"Value":"k"}}],"events":[{"Event":[{"Name":"level_up","Value":"s"}]}]}}""")
        assertEquals(listOf(false, false, false, false), providers.map { it.isEnable() })
        AnalyticsImpl.sendEvent("level_up")
        assertEquals(listOf(emptyList(), emptyList(), emptyList(), emptyList<String>()), sent())
        assertNull(Adjust.config)
        assertNull(Singular.config)
    }

    @Test fun mappedEventsReachEachEnabledProviderAndOthersNone() {
        setup()
        AnalyticsImpl.sendEvent("level_up")
        AnalyticsImpl.sendEvent("unmapped")
        // AppsFlyer's init logs an event without a name.
        assertEquals(listOf(listOf("adjLvl"), listOf(null, "af_level"), listOf("fb_level"), listOf("sing_level")), sent())
        assertEquals(emptyMap<String, Any>(), af.events.last().values)
    }

    @Test fun revenueCarriesThePurchase() {
        setup()
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "v3" })
        AnalyticsImpl.sendRevenueEvent(AnalyticsImpl.AnalyticsRevenue(1.99, "USD", "r9", "p2", "Gem", "100 gems", 3, 5.97))

        with(Adjust.events.single()) {
            assertEquals(listOf("adjBuy", 1.99, "USD", "r9"), listOf(eventToken, revenue, currency, orderId))
            assertEquals(mapOf("price" to "1.99", "currency" to "USD", "order_id" to "r9", "pid" to "p2", "title" to "Gem",
                "server_id" to "s1", "quantity" to "3", "revenue" to "5.97"), callbackParameters)
        }
        assertEquals("af_purchase", af.events.last().name)
        assertEquals(mapOf("af_price" to 1.99, "af_currency" to "USD", "af_quantity" to 3, "af_content" to "100 gems",
            "af_receipt_id" to "r9", "custsom_product_id" to "p2", "af_content_type" to "Gem", "af_revenue" to 5.97), af.events.last().values)
        with(fb.events.single()) {
            assertEquals("fb_buy", name)
            assertEquals(listOf("1.99", "USD", "r9", "p2", "Gem", "s1", "3", "5.97"),
                listOf("price", "currency", "order_id", "pid", "title", "server_id", "quantity", "revenue").map { params.getString(it) })
        }
        val hash = MessageDigest.getInstance("SHA-1").digest("googles1r9p2v3a4".toByteArray()).joinToString("") { "%02x".format(it) }
        with(Singular.events.single()) {
            assertEquals("__iap__", name)
            assertEquals(listOf("pcc", "USD", "r", 5.97, "pk", "r9", "pn", "Gem", "pc", "Inapp_Item", "pq", 3, "pp", 1.99,
                "market", "google", "server", "s1", "psku", "p2", "pvid", "v3", "haid", "a4", "hashsha1", hash), args)
        }
    }

    @Test fun signedInUserIdIsSetAndCleared() {
        setup()
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "v7" })
        assertEquals(List(4) { "v7" }, listOf(Adjust.sessionCallbackParameters["vid"], af.customerUserId, fb.userId, Singular.customUserId))
        HiveLifecycle.onSignOut()
        assertEquals(List(4) { null }, listOf(Adjust.sessionCallbackParameters["vid"], af.customerUserId, fb.userId, Singular.customUserId))
    }

    @Test fun under13ModeStopsFirebaseAndTellsSingular() {
        Configuration.ageGateU13 = true
        setup()
        assertFalse(fb.collectionEnabled)
        assertTrue(Singular.under13)
        AnalyticsImpl.sendEvent("level_up")
        assertEquals(emptyList<String>(), fb.events.map { it.name })
    }

    @Test fun resumeAndPauseReachAdjust() {
        setup()
        activity.start().resume()
        assertTrue(Adjust.resumed)
        activity.pause()
        assertFalse(Adjust.resumed)
    }

    @Test fun installReferrerReachesAdjustAndSingular() {
        // The startup lookup finds it before setup; the providers get it when they start.
        InstallReferrerClient.storeReferrer = "utm_source=store"
        setup {
            val end = System.currentTimeMillis() + 5000
            while (AnalyticsReferrerSender.referrer == null && System.currentTimeMillis() < end) Thread.sleep(10)
        }
        assertEquals(listOf("utm_source=store", "utm_source=store"), listOf(Adjust.referrer, Singular.referrer))
        AnalyticsReferrerSender.referrer = "utm_source=later"
        assertEquals(listOf("utm_source=later", "utm_source=later"), listOf(Adjust.referrer, Singular.referrer))
    }

    @Test fun funnelLogAndReviewClickAreSent() {
        setup()
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)
        AnalyticsImpl.sendReviewClick("later")
        assertEquals(listOf("adjBegin", "adjLater"), Adjust.events.map { it.eventToken })
    }
}
