/*
 * Checks that HiveContext.updateLocale and updateOrientation return a context whose resource
 * configuration carries the new value, and that getSystemLocale and getResourceContext reflect the
 * last update. Language tags map to locales, e.g. "zh-hans" to Locale.SIMPLIFIED_CHINESE and
 * "zh-hant" to TRADITIONAL_CHINESE.
 */
package com.prilerex.hivecore

import android.content.res.Configuration as AndroidConfiguration
import com.galvivo.TestSdk
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveContextTest {

    @Test fun localeAndOrientationSwitchTheResourceContext() {
        TestSdk.start()
        val ja = HiveContext.updateLocale("ja")
        assertEquals("ja", ja.resources.configuration.locales[0].language)
        assertEquals(Locale("ja"), HiveContext.getSystemLocale())

        HiveContext.updateLocale("zh-hans")
        assertEquals(Locale.SIMPLIFIED_CHINESE, HiveContext.getSystemLocale())
        HiveContext.updateLocale("zh-hant")
        assertEquals(Locale.TRADITIONAL_CHINESE, HiveContext.getSystemLocale())

        val current = HiveContext.getResourceContext()
        // An empty tag returns the current context itself and leaves the locale at the last one
        // set.
        assertSame(current, HiveContext.updateLocale(""))
        assertEquals(Locale.TRADITIONAL_CHINESE, HiveContext.getSystemLocale())

        val landscape = HiveContext.updateOrientation(AndroidConfiguration.ORIENTATION_LANDSCAPE)
        assertEquals(AndroidConfiguration.ORIENTATION_LANDSCAPE, landscape.resources.configuration.orientation)
        assertSame(landscape, HiveContext.getResourceContext())
    }
}
