/*
 * Checks the Android helper object: device and ad identifiers under the under-13 age gate,
 * serialization and JSON, map and model conversion, script codes, async timeouts, emulator and
 * Play Services detection, and the clipboard. Android keeps process-wide state in hwIds and
 * cachedEmulatorResult. Configuration.ageGateU13 and the default Locale are global as well, so
 * reset clears all of them after each test. Tests that read the context call TestSdk.start first.
 */
package com.galvivo.base

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.galvivo.HiveActivity
import com.galvivo.TestSdk
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.prilerex.hivecore.Configuration
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Callable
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A target for fromJSON and fromMap whose fields the tests fill from strings, for example
 * "SANDBOX" to ZoneType.SANDBOX and "true" to true.
 */
class Model {
    var name: String? = null
    var zone: Configuration.ZoneType? = null
    var flag = false
}

object Statics {
    @JvmStatic fun join(a: String, b: String) = "$a+$b"
}

@RunWith(RobolectricTestRunner::class)
class AndroidTest {
    /**
     * Captured at construction so reset can restore the locale that the language test changes.
     */
    private val savedLocale = Locale.getDefault()

    @After fun reset() {
        Configuration.ageGateU13 = false
        Android.hwIds.clear()
        // Nulling the cache makes the next isEmulator look at the installed packages again.
        Android.cachedEmulatorResult = null
        Locale.setDefault(savedLocale)
    }

    @Test fun deviceInfoIsWithheldUnder13UnlessAnIdIsAllowed() {
        TestSdk.start()
        Settings.Secure.putString(com.prilerex.hivecore.HiveCoreInitializer.initContext.contentResolver, Settings.Secure.ANDROID_ID, "aid")
        // The second argument marks ad tracking as limited, which isLimitAdTracking reports below.
        Android.updateAdvertisingId("ad-1", true)
        assertEquals("com.galvivo", Android.packageName)
        assertEquals(Build.MODEL, Android.deviceModel)
        assertEquals(35, Android.OSVersionCode)
        assertEquals("aid", Android.androidId)
        assertEquals("ad-1", Android.getAdvertisingId())
        assertTrue(Android.isLimitAdTracking())

        // With the age gate on, the ids and the model read as null and limit-ad-tracking reads as
        // false. Setting HW_IDS_ANDROID_ID in hwIds brings the Android id back.
        Configuration.ageGateU13 = true
        assertNull(Android.androidId)
        assertNull(Android.deviceModel)
        assertNull(Android.getAdvertisingId())
        assertFalse(Android.isLimitAdTracking())
        Android.hwIds[Android.HW_IDS_ANDROID_ID] = true
        assertEquals("aid", Android.androidId)
    }

    @Test fun serializedAccountsRoundTrip() {
        val text = Android.serialize(HiveAccount().apply { vid = "9"; did = "d" })!!
        // Serialized text starts with "-", and text that can't be read back, such as "zz", gives
        // null.
        assertTrue(text.startsWith("-"))
        val back = Android.deserialize(text) as HiveAccount
        assertEquals("9", back.vid)
        assertEquals("d", back.did)
        assertNull(Android.deserialize("zz"))
    }

    @Test fun jsonMapAndModelConversions() {
        assertEquals("{\"a\":[1,{\"b\":2}]}", Android.mapToJSON(mapOf("a" to listOf(1, mapOf("b" to 2)))).toString())
        assertEquals(mapOf("a" to listOf(1, mapOf("b" to 2))), Android.jsonToMap(JSONObject("{\"a\":[1,{\"b\":2}]}")))

        val json = HiveAccount().apply { vid = "1"; uid = "u" }.toJSON()
        assertEquals("1", json.getString("vid"))
        // toJSON leaves out fields that were never set, so did is absent while vid appears.
        assertFalse(json.has("did"))

        val model = Android.fromJSON(JSONObject("{\"name\":\"n\",\"zone\":\"SANDBOX\",\"flag\":\"true\"}"), Model::class.java)!!
        assertEquals("n", model.name)
        assertEquals(Configuration.ZoneType.SANDBOX, model.zone)
        assertTrue(model.flag)
        val fromMap = Android.fromMap(mapOf("zone" to "REAL", "flag" to "TRUE"), Model::class.java)!!
        assertEquals(Configuration.ZoneType.REAL, fromMap.zone)
        assertTrue(fromMap.flag)
        assertEquals("x+y", Android.invokeStaticMethod(Statics::class.java.name, "join", arrayOf("x", "y")))
    }

    @Test fun languageGetsItsScriptFromTheDefaultLocale() {
        // For "zh" the default locale's region picks the script: Taiwan and the US give zh-hant,
        // China gives zh-hans. Other codes are lowercased ("FR" to "fr"), and unknown codes pass
        // through.
        Locale.setDefault(Locale.TAIWAN)
        assertEquals("zh-hant", Android.getLanguageAddScriptCode("zh"))
        Locale.setDefault(Locale.CHINA)
        assertEquals("zh-hans", Android.getLanguageAddScriptCode("zh"))
        Locale.setDefault(Locale.US)
        assertEquals("zh-hant", Android.getLanguageAddScriptCode("zh"))
        assertEquals("fr", Android.getLanguageAddScriptCode("FR"))
        assertEquals("xx", Android.getLanguageAddScriptCode("xx"))
    }

    @Test fun executeAsyncCancelsAtTheTimeout() {
        var timedOut = false
        // The callable sleeps 5 s against a 1000 ms timeout. With the main looper's clock moved by
        // hand, the timeout hasn't fired at 900 ms, fires after another 100 ms, and cancels the
        // future.
        val future = Android.executeAsync(Callable { Thread.sleep(5000) }, 1000) { timedOut = true }!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertFalse(timedOut)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(timedOut)
        assertTrue(future.isCancelled)
    }

    @Test fun emulatorAndPlayServicesChecksReadTheDevice() {
        TestSdk.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val packages = shadowOf(activity.packageManager)
        // An empty string means no emulator was found. The cache is cleared before the Nox package
        // is installed, so the second check reads the package list again.
        assertEquals("", Android.isEmulator())
        Android.cachedEmulatorResult = null
        packages.installPackage(PackageInfo().apply { packageName = "com.bignox.app" })
        assertEquals("NoxPlayer", Android.isEmulator())

        // With show set, a failed check posts an error dialog, which appears once the looper
        // idles. An Int.MAX_VALUE minimum version fails even once Play Services is installed.
        assertFalse(Android.isGooglePlayServicesAvailable(activity, show = true))
        TestSdk.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        TestSdk.installPlayServices(activity)
        assertTrue(Android.isGooglePlayServicesAvailable(activity))
        assertFalse(Android.isGooglePlayServicesAvailable(activity, minApkVersion = Int.MAX_VALUE))
        assertEquals(activity, HiveActivity.recentActivity)
    }

    @Test fun copyToClipboardSetsThePrimaryClip() {
        TestSdk.start()
        val context = com.prilerex.hivecore.HiveCoreInitializer.initContext
        Android.copyToClipboard(context, "label", "text")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("text", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
