package com.galvivo.iapv4.lebi

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.showPostedPage
import com.prilerex.hiveprotocol.UrlManager

/**
 * The charge page: a WebView posts showCharge's form (params) to the server's charge page. The page ends at
 * lebi://close?balance=N, which closes the screen and reports that balance; closed before that (back), the
 * screen asks the server for the balance. URLs starting with an entry of the store's blacklist are not opened.
 */
internal class LebiStoreChargePage(
    private val params: String,
    private val listener: IAPV4BalanceInfoListener
) : OnActivityLifecycle() {
    private var webView: WebView? = null
    private var reported = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        webView = showPostedPage(activity, "${UrlManager.server}/lebi/charge", params) { scheme ->
            if (scheme.scheme == "lebi" && scheme.host == "close") {
                reported = true
                listener.onIAPV4Balance(ResultAPI(), scheme.parameter["balance"]?.toIntOrNull() ?: 0)
                activity.finish()
                return@showPostedPage true
            }
            val blackList = runCatching { LebiStore.lebiBlackListUrl }.getOrDefault(arrayListOf())
            blackList.any { scheme.url.startsWith(it) }
        }
    }

    override fun onDestroy(activity: Activity) {
        webView?.destroy()
        if (isCalledFinish() && !reported) {
            reported = true
            LebiStore.getBalanceInfo(listener)
        }
        super.onDestroy(activity)
    }
}
