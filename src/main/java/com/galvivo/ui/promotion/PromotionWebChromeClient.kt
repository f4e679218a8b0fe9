package com.galvivo.ui.promotion

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Shows the page's load progress on the promotion view's loading bar until the page is done.
 */
internal class PromotionWebChromeClient(private val promotionView: PromotionView) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        promotionView.promotion_view_full_loadingbar?.run {
            progress = newProgress
            visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }
    }
}
