package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

/**
 * A web page over the news screen, posted with the screen's base data, with a back button that asks to close it.
 * Back goes through the page's history first. Its state keeps what it shows, so a recreated screen shows it again.
 */
abstract class NewsV2View(
    context: Context,
    private var url: String,
    private var basePostData: JSONObject?,
    private var showBackButton: Boolean,
) : FrameLayout(context) {
    enum class ViewType(val value: String) {
        FrameView("FrameView"),
        FullScreenView("FullScreenView"),
    }

    interface ButtonClickListener {
        fun onBack()
    }

    abstract val viewType: ViewType

    private var buttonClickListener: ButtonClickListener? = null
    private val webView: WebView
    private val backButton: HiveAnimationButton

    init {
        LayoutInflater.from(context).inflate(R.layout.promotion_news_v2_view, this, true)
        webView = findViewById(R.id.newsV2View_webView)
        backButton = findViewById(R.id.newsV2View_backButton)
        backButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                buttonClickListener?.onBack()
            }
        })
        show()
    }

    private fun show() {
        backButton.visibility = if (showBackButton) View.VISIBLE else View.GONE
        if (url.isNotEmpty()) webView.showNews(url, basePostData)
    }

    fun setOnButtonClickListener(listener: ButtonClickListener) {
        buttonClickListener = listener
    }

    open fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_URL, url)
        outState.putString(KEY_POST_DATA, basePostData?.toString())
        outState.putBoolean(KEY_BACK_BUTTON, showBackButton)
    }

    open fun onRestoreInstanceState(state: Bundle) {
        url = state.getString(KEY_URL).orEmpty()
        basePostData = state.getString(KEY_POST_DATA)?.let { JSONObject(it) }
        showBackButton = state.getBoolean(KEY_BACK_BUTTON, true)
        show()
    }

    fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else buttonClickListener?.onBack()
    }

    private companion object {
        const val KEY_URL = "newsV2View.url"
        const val KEY_POST_DATA = "newsV2View.postData"
        const val KEY_BACK_BUTTON = "newsV2View.showBackButton"
    }
}

/**
 * Shows url with JavaScript on, posting postData as JSON when there is any. A link the screen's scheme function
 * takes is not loaded.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun WebView.showNews(url: String, postData: JSONObject?) {
    settings.javaScriptEnabled = true
    webViewClient = object : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme) =
            NewsV2Activity.isSchemeEventFuncInitialized && NewsV2Activity.schemeEventFunc(scheme)
    }
    if (postData != null) postUrl(url, postData.toString().toByteArray()) else loadUrl(url)
}
