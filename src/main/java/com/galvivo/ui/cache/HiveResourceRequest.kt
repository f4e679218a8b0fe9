package com.galvivo.ui.cache

import android.os.Handler

/** One queued resource request; its listener is called on handler's thread. */
data class HiveResourceRequestData(val url: String, val listener: HiveResourceLoadingListener?, val handler: Handler)

interface HiveResourceLoadingListener {
    fun onLoadingComplete(url: String, data: ByteArray)
    fun onLoadingFailed(url: String, message: String)
}
