package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.webkit.WebViewClient
import com.galvivo.TestSdk
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.ShadowPostingWebView
import com.prilerex.hivecore.Configuration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class PromotionViewFullscreenTest {
    @Before fun start() = TestSdk.start()

    @After fun reset() {
        Configuration.gameLanguage = "en"
    }

    private fun touch(view: View, action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))

    @Test fun promotionImplPostsTheTransparentPageAndTheCloseButtonCloses() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        var closed = 0
        val url = "https://p.test/event?hive_transparent=true"
        PromotionImpl.showFullscreen(PromotionNetwork.WebViewInfo(JSONObject().put("url", url))) { closed++ }
        val controller = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        val activity = controller.get()
        val web = Shadow.extract<ShadowPostingWebView>(activity.findViewById<HiveWebView>(R.id.promotion_view_full_webview))
        assertEquals(url, web.postedUrl)
        assertTrue(JSONObject(String(web.postedData!!)).has("user"))
        assertEquals(listOf(Color.TRANSPARENT), web.backgrounds)

        // A press dragged off the button closes nothing; a press released on it closes.
        val close = activity.findViewById<View>(R.id.iv_promotion_view_full_close_button)
        touch(close, MotionEvent.ACTION_DOWN, 0f)
        touch(close, MotionEvent.ACTION_MOVE, -5f)
        touch(close, MotionEvent.ACTION_UP, 0f)
        assertFalse(activity.isFinishing)
        touch(close, MotionEvent.ACTION_DOWN, 0f)
        touch(close, MotionEvent.ACTION_UP, 0f)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(1, closed)
    }

    @Test fun loadsThePageAndALoadErrorShowsTheErrorPageWhoseRetryLoadsItAgain() {
        Configuration.gameLanguage = "ko"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PromotionViewFullscreen(activity, "https://p.test/news").apply { show() }
        val webView = view.getWebView()!!
        val web = Shadow.extract<ShadowPostingWebView>(webView)
        assertEquals("https://p.test/news", web.lastLoadedUrl)
        assertNull(web.postedUrl)
        assertTrue(web.backgrounds.isEmpty())

        @Suppress("DEPRECATION")
        web.webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://p.test/news")
        assertEquals("file:///android_res/raw/hive_error_embed.html?lang=ko", web.lastLoadedUrl)

        val android = web.getJavascriptInterface("Android")
        android.javaClass.getMethod("retry").invoke(android)
        TestSdk.idle()
        assertEquals("https://p.test/news", web.lastLoadedUrl)
    }
}
