package com.galvivo.ui.promotion

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import com.galvivo.ui.HiveWebViewClient
import com.prilerex.hivecore.Configuration
import com.galvivo.ui.Scheme

/**
 * The promotion view's page events: the spinner shows while a page loads, a load error or a page
 * not done within the connect timeout shows the error page, and URLs go to the view's
 * schemeEventFunc when it has one.
 */
internal class PromotionWebViewClient(private val promotionView: PromotionView) : HiveWebViewClient() {

    override fun schemeEvent(view: WebView, scheme: Scheme): Boolean =
        promotionView.isSchemeEventFuncInitialized() && promotionView.schemeEventFunc(scheme)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        promotionView.isLoading = true
        promotionView.startTime = System.nanoTime()
        promotionView.finishTime = 0L
        promotionView.promotion_view_spinner?.visibility = View.VISIBLE
        promotionView.targetTimeout = 1000L * Configuration.connectTimeoutSeconds
        promotionView.removeTimeout()
        promotionView.myHandler.postDelayed(promotionView.timeoutEvent, promotionView.targetTimeout)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        promotionView.isLoading = false
        promotionView.finishTime = System.nanoTime()
        promotionView.removeTimeout()
        promotionView.promotion_view_spinner?.visibility = View.GONE
    }

    override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
        promotionView.showErrorPage()
}
