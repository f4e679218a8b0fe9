package com.galvivo.ui.common

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.ShadowPostingWebView
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.HiveViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class HiveUiTest {
    private val client = HiveWebViewClient()
    private val closed = ArrayList<ResultAPI>()

    private fun show(data: HiveViewData, webViewId: Int, closeId: Int): ShadowPostingWebView {
        TestSdk.start()
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveUi(game, data).addOnClosedListener(object : OnClosedListener {
            override fun onClosed(result: ResultAPI) { closed += result }
        }).show()
        val controller = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        val activity = controller.get()
        val web = Shadow.extract<ShadowPostingWebView>(activity.findViewById<HiveWebView>(webViewId))
        activity.findViewById<View>(closeId).performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        return web
    }

    @Test fun showsThePageFullScreenOrFramedAndReportsTheClose() {
        val full = show(HiveFullscreenViewData("https://c.test/a", "", client, WebChromeClient()),
            R.id.promotion_view_full_webview, R.id.iv_promotion_view_full_close_button)
        assertEquals("https://c.test/a", full.lastLoadedUrl)
        assertNull(full.postedUrl)
        assertSame(client, full.webViewClient)

        val appearance = HiveCustomViewBanner.ViewAppearance("#2A84D8", "#000000", "#61676d")
        val framed = show(HiveCustomViewBannerData(appearance, "https://c.test/b", "{\"player_id\":1}", client, WebChromeClient()),
            R.id.hive_custom_view_banner_webview, R.id.hive_custom_view_banner_close)
        assertEquals("https://c.test/b", framed.postedUrl)
        assertEquals("{\"player_id\":1}", String(framed.postedData!!))
        assertEquals(listOf(true, true), closed.map { it.isSuccess })
    }
}
