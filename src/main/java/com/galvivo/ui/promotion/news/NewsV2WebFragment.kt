package com.galvivo.ui.promotion.news

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.galvivo.promotion.PromotionNetwork
import org.json.JSONObject

/**
 * A webview menu's page: its link, posted with the screen's base data. Back goes through the page's history first.
 */
internal class NewsV2WebFragment(val info: PromotionNetwork.Menu, private val basePostData: JSONObject?) : NewsV2Fragment() {
    private lateinit var webView: WebView

    override fun createView(inflater: LayoutInflater): View = WebView(inflater.context).also {
        webView = it
        it.showNews(info.contents?.link.orEmpty(), basePostData)
    }

    override fun onBackPressed() = if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
}
