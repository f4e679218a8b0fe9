package com.galvivo.ui

import android.app.Activity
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

/**
 * Makes a WebView with JavaScript the activity's screen and posts data to url in it; onScheme hears each URL the page
 * opens and answers true when it handled it (the WebView then does not load it).
 */
internal fun showPostedPage(activity: Activity, url: String, data: String, onScheme: (Scheme) -> Boolean) = WebView(activity).apply {
    settings.javaScriptEnabled = true
    webViewClient = object : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme) = onScheme(scheme)
    }
    activity.setContentView(this)
    postUrl(url, data.toByteArray())
}
