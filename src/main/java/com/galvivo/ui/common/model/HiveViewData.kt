package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.galvivo.ResultAPI
import com.galvivo.ui.common.view.HiveCustomViewBanner

/**
 * A page for HiveUi: its URL, the body to post to it (empty: the page is loaded, not posted) and the
 * clients that follow it.
 */
open class HiveViewData(val url: String, val postData: String, val webViewClient: WebViewClient, val chromeClient: WebChromeClient)

/** A page shown full screen. */
class HiveFullscreenViewData(url: String, postData: String, webViewClient: WebViewClient, chromeClient: WebChromeClient) :
    HiveViewData(url, postData, webViewClient, chromeClient)

/** A page shown in a frame over the game, in the appearance's colours. */
class HiveCustomViewBannerData(val appearance: HiveCustomViewBanner.ViewAppearance, url: String, postData: String, webViewClient: WebViewClient, chromeClient: WebChromeClient) :
    HiveViewData(url, postData, webViewClient, chromeClient)

interface OnClosedListener {
    fun onClosed(result: ResultAPI)
}
