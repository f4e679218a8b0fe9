package com.galvivo.ui

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow, which keeps no posts, keeping the last post and each background colour set. */
@Implements(WebView::class)
class ShadowPostingWebView : ShadowWebView() {
    var postedUrl: String? = null
    var postedData: ByteArray? = null
    val backgrounds = ArrayList<Int>()

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        postedUrl = url
        postedData = postData
    }

    @Implementation
    public override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        backgrounds += color
    }
}
