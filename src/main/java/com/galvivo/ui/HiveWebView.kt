package com.galvivo.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.prilerex.hivecore.putCI
import org.json.JSONObject

/**
 * The SDK's WebView, inflatable from layouts.
 */
open class HiveWebView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Posts a JSON body with the client info added; a body that is not a JSON object is posted as it is. */
    fun postUrlCI(url: String, postData: ByteArray) {
        val body = runCatching { JSONObject(String(postData)).putCI().toString().toByteArray() }.getOrDefault(postData)
        postUrl(url, body)
    }
}
