/*
 * Runs the SDK's test environment, then sign-in setup, then drives events, revenue, sign-in and
 * sign-out, the under-13 gate, activity lifecycle, install referrer and the setup funnel event.
 * Each case reads back what each provider library object recorded. Those objects, the age gate
 * flag and both referrer holders are static and shared between tests, so reset() clears them
 * before and after every test.
 */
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
import com.galvivo.authv4.AuthV4Env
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.security.MessageDigest

/**
 * Analytics as the SDK drives it: sign-in setup reads the game's hive_config.xml and hands HiveLifecycle its providers
 * config, which starts the analytics providers named in it. The providers read their config once per process.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsImplTest {
    /**
     * The order Adjust, AppsFlyer, Firebase, Singular is the order of the isEnable() lists below
     * and of sent().
     */
    private val providers = listOf(AnalyticsProviderAdjust, AnalyticsProviderAppsFlyer, AnalyticsProviderFirebase, AnalyticsProviderSingular)
    private val af get() = AppsFlyerLib.getInstance()
    private val fb get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())

    /** Starts the SDK as on a device, with the game's activity and server, then runs sign-in setup. */
    private fun setup(beforeSetup: () -> Unit = {}) {
        // setup = false keeps sign-in setup for the last step, so beforeSetup can run first and
        // the push id is stored before the providers start and read it as their push token ("fcm1"
        // below).
        AuthV4Env.start(setup = false)
        beforeSetup()
        Property.INSTANCE.setValue("push.regid_fcm", "fcm1")
        assertTrue(AuthV4Env.setup().result.isSuccess)
    }

    /**
     * One list per provider in the order of providers: Adjust by event token, the others by event
     * name.
     */
    private fun sent() = listOf(Adjust.events.map { it.eventToken }, af.events.map { it.name },
        fb.events.map { it.name }, Singular.events.map { it.name })

    // Other tests' setups start the providers too: what they sent is dropped first.
    @Before @After fun reset() {
        // Reset too because under13ModeStopsFirebaseAndTellsSingular sets it and setup reads it.
        Configuration.ageGateU13 = false
        InstallReferrerClient.storeReferrer = null
        AnalyticsReferrerSender.referrer = null
        Adjust.config = null; Adjust.events.clear(); Adjust.sessionCallbackParameters.clear(); Adjust.referrer = null
        af.events.clear(); af.started = false; af.customerUserId = null
        fb.events.clear(); fb.collectionEnabled = true; fb.userId = null
        Singular.config = null; Singular.events.clear(); Singular.under13 = false; Singular.customUserId = null; Singular.referrer = null
    }

    @After fun stop() = AuthV4Env.stop()

    @Test fun providersStartFromTheGamesConfigWithTheirEvents() {
        setup()
        // All four are on because the game's config gives each its key.
        assertEquals(listOf(true, true, true, true), providers.map { it.isEnable() })
        with(Adjust.config) {
            assertEquals("x7k2m9p4q1w8" to "production", appToken to environment)
            // appSecret is an array, so toList() makes the comparison by value.
            assertEquals(listOf(1L, 184720391, 902837465, 561029384, 730194856), appSecret.toList())
        }
        // The device id of HiveLifecycle's account reaches Adjust as a session callback parameter.
        assertEquals(HiveLifecycle.account.did, Adjust.sessionCallbackParameters["did"])
        assertEquals("fcm1", Adjust.pushToken)
        assertEquals(listOf("ExAmPlEdEvKeY2xQ9", true, "fcm1"), listOf(af.devKey, af.started, af.uninstallToken))
        assertEquals(listOf("galvivo_example", "3fb41559af6ca601", "fcm1"), listOf(Singular.config.apiKey, Singular.config.secret, Singular.fcmDeviceToken))

        // Each sends a mapped event as its own, AppsFlyer its one event too, and an unmapped one not at all.
        AnalyticsImpl.sendEvent("level_up")
        AnalyticsImpl.sendEvent("unmapped")
        // Reading last() shows "unmapped" added nothing after "level_up" to any provider.
        assertEquals(listOf("l3v3l0", "af_level_achieved", "level_up", "LevelUp"), sent().map { it.last() })
        // The AppsFlyer event for level_up carries no values.
        assertEquals(emptyMap<String, Any>(), af.events.last().values)
    }

    // The providers keep the config they first read, so this runs in a process of its own (another sandbox).
    @Config(instrumentedPackages = ["com.galvivo.analytics.provider"])
    @Test fun providersWithoutTheirKeyStayOff() {
        AuthV4Env.start(setup = false)
        // A config fed straight to HiveLifecycle, skipping sign-in setup: Adjust has events but no
        // key, AppsFlyer a blank key, Singular only a key, and Firebase no entry; all four stay
        // off.
        HiveLifecycle.onSetupFinished(JSONObject("""{"adjust":{"event":{"@name":"level_up","@value":"adjLvl"}},"appsflyer":{"@key":" "},
            "singular":{"@key":"k","event":{"@name":"level_up","@value":"s"}}}"""), null, "did1")
        assertEquals(listOf(false, false, false, false), providers.map { it.isEnable() })
        AnalyticsImpl.sendEvent("level_up")
        // Even the level_up events mapped for Adjust and Singular are not sent while they are off.
        assertEquals(listOf(emptyList(), emptyList(), emptyList(), emptyList<String>()), sent())
        assertNull(Adjust.config)
        assertNull(Singular.config)
    }

    @Test fun revenueCarriesThePurchase() {
        setup()
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "v3" })
        // The arguments as the assertions below read them: price 1.99, currency USD, receipt r9,
        // product p2, title Gem, content "100 gems", quantity 3, revenue 5.97 (3 × 1.99).
        AnalyticsImpl.sendRevenueEvent(AnalyticsImpl.AnalyticsRevenue(1.99, "USD", "r9", "p2", "Gem", "100 gems", 3, 5.97))

        with(Adjust.events.last()) {
            assertEquals(listOf("p4y0k1", 1.99, "USD", "r9"), listOf(eventToken, revenue, currency, orderId))
            // server_id "s1" is not among the revenue's arguments; it comes from the environment
            // the test started.
            assertEquals(mapOf("price" to "1.99", "currency" to "USD", "order_id" to "r9", "pid" to "p2", "title" to "Gem",
                "server_id" to "s1", "quantity" to "3", "revenue" to "5.97"), callbackParameters)
        }
        assertEquals("af_purchase", af.events.last().name)
        // AppsFlyer keeps prices and quantity as numbers, while Adjust's callback parameters and
        // Firebase's params hold them as strings.
        assertEquals(mapOf("af_price" to 1.99, "af_currency" to "USD", "af_quantity" to 3, "af_content" to "100 gems",
            "af_receipt_id" to "r9", "custsom_product_id" to "p2", "af_content_type" to "Gem", "af_revenue" to 5.97), af.events.last().values)
        // single() also proves that setup and sign-in sent Firebase no event.
        with(fb.events.single()) {
            assertEquals("purchase", name)
            assertEquals(listOf("1.99", "USD", "r9", "p2", "Gem", "s1", "3", "5.97"),
                listOf("price", "currency", "order_id", "pid", "title", "server_id", "quantity", "revenue").map { params.getString(it) })
        }
        // The install's analytics id, kept in Property, goes along.
        val analyticsId = Property.INSTANCE.getValue("analytics.id")!!
        // The expected hashsha1 is the SHA-1, as lowercase hex, of "google" + "s1" + "r9" + "p2" +
        // "v3" + the analytics id, joined with no separator.
        val hash = MessageDigest.getInstance("SHA-1").digest("googles1r9p2v3$analyticsId".toByteArray()).joinToString("") { "%02x".format(it) }
        with(Singular.events.last()) {
            assertEquals("__iap__", name)
            // Singular's args alternate key and value: revenue 5.97 under "r", price 1.99 under
            // "pp", the product under "psku".
            assertEquals(listOf("pcc", "USD", "r", 5.97, "pk", "r9", "pn", "Gem", "pc", "Inapp_Item", "pq", 3, "pp", 1.99,
                "market", "google", "server", "s1", "psku", "p2", "pvid", "v3", "haid", analyticsId, "hashsha1", hash), args)
        }
    }

    @Test fun signedInUserIdIsSetAndCleared() {
        setup()
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "v7" })
        // The signed-in vid becomes the user id in all four providers, and sign-out sets each back
        // to null.
        assertEquals(List(4) { "v7" }, listOf(Adjust.sessionCallbackParameters["vid"], af.customerUserId, fb.userId, Singular.customUserId))
        HiveLifecycle.onSignOut()
        assertEquals(List(4) { null }, listOf(Adjust.sessionCallbackParameters["vid"], af.customerUserId, fb.userId, Singular.customUserId))
    }

    @Test fun under13ModeStopsFirebaseAndTellsSingular() {
        Configuration.ageGateU13 = true
        setup()
        // With the under-13 gate set before setup, Firebase collection is off and Singular is
        // told; a mapped event then reaches Firebase not at all.
        assertFalse(fb.collectionEnabled)
        assertTrue(Singular.under13)
        AnalyticsImpl.sendEvent("level_up")
        assertEquals(emptyList<String>(), fb.events.map { it.name })
    }

    @Test fun resumeAndPauseReachAdjust() {
        setup()
        // setup() takes the activity to resumed, and the SDK passes resume and pause on to Adjust.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(Adjust.resumed)
        activity.pause()
        assertFalse(Adjust.resumed)
    }

    @Test fun installReferrerReachesAdjustAndSingular() {
        // The startup lookup finds it before setup; the providers get it when they start.
        InstallReferrerClient.storeReferrer = "utm_source=store"
        // The wait runs inside beforeSetup, so the referrer is already known when setup starts the
        // providers.
        setup { TestSdk.await(5) { AnalyticsReferrerSender.referrer != null } }
        assertEquals(listOf("utm_source=store", "utm_source=store"), listOf(Adjust.referrer, Singular.referrer))
        // Setting the holder later forwards the new referrer to both running providers, so the
        // assignment goes through a setter, not a plain field.
        AnalyticsReferrerSender.referrer = "utm_source=later"
        assertEquals(listOf("utm_source=later", "utm_source=later"), listOf(Adjust.referrer, Singular.referrer))
    }

    @Test fun funnelEventOfTheFirstSetupAndReviewClickAreSent() {
        // Setup sends it before the providers start; they get it once they do, and at the next setup at once.
        setup()
        // Index 0 is Adjust and 3 is Singular: each holds the funnel event once. The second setup
        // sends it again at once, and the review click adds its own token, three Adjust events in
        // all.
        assertEquals(listOf(listOf("b3g1n0"), listOf("sdk_begin")), listOf(sent()[0], sent()[3]))
        assertTrue(AuthV4Env.setup().result.isSuccess)
        AnalyticsImpl.sendReviewClick("later")
        assertEquals(listOf("b3g1n0", "b3g1n0", "r3v1w0"), Adjust.events.map { it.eventToken })
    }
}
