/*
 * Drives PromotionViewFullscreen under Robolectric with the ShadowPostingWebView shadow, so each
 * assertion can read the URL the web view loaded last. The single test shows the view, then calls
 * the view's WebViewClient callbacks directly to simulate a load error, a finished page and a
 * stalled page. It reaches the error page's retry through the JavaScript interface registered as
 * "Android". Configuration.gameLanguage is global state: the test sets "ko" so the error page URL
 * carries it, and the @After method puts back "en" for later tests.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.os.Looper
import android.webkit.WebViewClient
import com.galvivo.TestSdk
import com.galvivo.ui.ShadowPostingWebView
import com.prilerex.hivecore.Configuration
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class PromotionViewFullscreenTest {
    @Before fun start() = TestSdk.start()

    /**
     * Configuration is shared across tests, so the language set at the start of the test must be
     * restored whatever the outcome.
     */
    @After fun reset() {
        Configuration.gameLanguage = "en"
    }

    @Test fun loadsThePageAndALoadErrorOrAStallShowsTheErrorPageWhoseRetryLoadsItAgain() {
        Configuration.gameLanguage = "ko"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PromotionViewFullscreen(activity, "https://p.test/news").apply { show() }
        val webView = view.getWebView()!!
        val web = Shadow.extract<ShadowPostingWebView>(webView)
        assertEquals("https://p.test/news", web.lastLoadedUrl)
        assertNull(web.postedUrl)
        assertTrue(web.backgrounds.isEmpty())

        // The deprecated four-argument overload is the one the test calls, passing the failing URL
        // as the last argument.
        @Suppress("DEPRECATION")
        web.webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://p.test/news")
        // The error page is a bundled raw resource, and its lang query comes from the gameLanguage
        // set above ("ko").
        assertEquals("file:///android_res/raw/hive_error_embed.html?lang=ko", web.lastLoadedUrl)

        // The interface object is only available untyped here, so retry is looked up and invoked
        // by reflection, the way page script would call it.
        val android = web.getJavascriptInterface("Android")
        android.javaClass.getMethod("retry").invoke(android)
        // Retry's reload is checked only after the main looper has been drained.
        TestSdk.idle()
        assertEquals("https://p.test/news", web.lastLoadedUrl)

        // A page done within the connect timeout stays; a stalled one gives way to the error page.
        val timeout = Duration.ofSeconds(Configuration.connectTimeoutSeconds.toLong())
        // Started then finished within the timeout: advancing the clock by the full timeout must
        // leave the page in place.
        web.webViewClient.onPageStarted(webView, "https://p.test/news", null)
        web.webViewClient.onPageFinished(webView, "https://p.test/news")
        shadowOf(Looper.getMainLooper()).idleFor(timeout)
        assertEquals("https://p.test/news", web.lastLoadedUrl)
        // Started with no finish: once the timeout passes, the view swaps in the error page.
        web.webViewClient.onPageStarted(webView, "https://p.test/news", null)
        shadowOf(Looper.getMainLooper()).idleFor(timeout)
        assertEquals("file:///android_res/raw/hive_error_embed.html?lang=ko", web.lastLoadedUrl)
    }
}
