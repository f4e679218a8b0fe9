package com.galvivo.ui

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Hands each URL a page navigates to to schemeEvent, and each load error of the main page to
 * receivedErrorEvent. The platform's request-based overloads call the two URL-based ones overridden
 * here.
 */
open class HiveWebViewClient : WebViewClient() {

    /** true when the URL was handled here; false lets the WebView load it. */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean = false

    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {}

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = schemeEvent(view, Scheme(Uri.parse(url)))

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
        receivedErrorEvent(view, errorCode, description, failingUrl)
}
