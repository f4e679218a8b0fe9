/*
 * Shows a HiveViewData page in HiveUiActivity. show launches the activity with this object as its
 * lifecycle callback. onCreate builds either a framed banner or the full-screen layout and loads
 * the page into its web view. onBackPressed walks back through the page's history. onDestroy tells
 * the closed listeners, unless the activity is only being recreated.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.ui.effect.setVisibleEffect

/**
 * Shows a page in the SDK's activity, full screen or framed over the game, with the data's clients.
 * Back goes back in the page's history first; once the activity closes, the listeners hear
 * onClosed.
 */
class HiveUi(private val activity: Activity?, private val data: HiveViewData) : OnActivityLifecycle() {
    /**
     * Every destroy that is not a recreation calls each listener once. A listener added twice is
     * called twice.
     */
    private val closedListeners = ArrayList<OnClosedListener>()
    /**
     * Set at the end of onCreate and cleared in onDestroy, so onBackPressed outside that window
     * returns false.
     */
    private var webView: HiveWebView? = null

    /**
     * Returns this, so listeners can be chained before show().
     */
    fun addOnClosedListener(listener: OnClosedListener) = apply { closedListeners += listener }

    /**
     * The extra is true only for banner data.
     */
    fun show() = HiveUiActivity.launch(activity, Intent().putExtra(HiveUiActivity.EXTRA_CLEAR_BACKGROUND, data is HiveCustomViewBannerData), this)

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        val webView: HiveWebView
        if (data is HiveCustomViewBannerData) {
            val banner = HiveCustomViewBanner(activity, data.appearance)
            // 24dp is truncated to whole pixels and used on all four sides, e.g. 72 at a density
            // of 3.0.
            val margin = Util.convertDpToPx(activity, 24).toInt()
            activity.setContentView(FrameLayout(activity).apply {
                addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply { setMargins(margin, margin, margin, margin) })
            })
            // In both layouts the close button finishes the activity, which leads to onDestroy and
            // the onClosed calls.
            banner.closeButton.setVisibleEffect { activity.finish() }
            webView = banner.webView
        } else {
            activity.setContentView(R.layout.promotion_view_full)
            activity.findViewById<View>(R.id.iv_promotion_view_full_close_button).setVisibleEffect { activity.finish() }
            webView = activity.findViewById(R.id.promotion_view_full_webview)
        }
        // The data's own clients are attached before loading, so they see the page's first events.
        webView.webViewClient = data.webViewClient
        webView.webChromeClient = data.chromeClient
        webView.settings.javaScriptEnabled = true
        // An empty postData loads the URL; otherwise the string's bytes are posted to it.
        if (data.postData.isEmpty()) webView.loadUrl(data.url) else webView.postUrl(data.url, data.postData.toByteArray())
        this.webView = webView
    }

    /**
     * Goes back one page and returns true. With no history or no view, false leaves the back press
     * to the activity.
     */
    override fun onBackPressed(): Boolean = webView?.takeIf { it.canGoBack() }?.run { goBack(); true } ?: false

    override fun onDestroy(activity: Activity) {
        // A recreation keeps the listeners silent and leaves webView set.
        if ((activity as? HiveUiActivity)?.isRecreate == true) return
        webView = null
        closedListeners.forEach { it.onClosed(ResultAPI()) }
    }
}
