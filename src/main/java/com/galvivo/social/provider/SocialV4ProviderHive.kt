/*
 * Implements the built-in HIVE provider, which always reports itself as connected and authorized
 * and has nothing to disconnect. Its main job is showCommunity: it checks that a player is signed
 * in and resolves a URL, from the argument or from community metadata and configuration. For
 * allowlisted hosts only, it builds a POST body with app, device and player fields. It then opens
 * a fullscreen or framed web view and reports the close result to the caller. The two nested
 * clients plug into that view: one turns a custom share scheme into SocialV4Impl.showShare, and
 * the other sends file-chooser requests to HivePicture.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.SocialV4.ViewType
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import java.net.URLDecoder
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {

    /**
     * Yields the enum constant's name for the HIVE provider type passed to the adapter
     * constructor.
     */
    override fun getServiceName() = providerType.name

    override fun isConnected(): Boolean {
        return true
    }

    /**
     * Returns SUCCESS immediately and never invokes the listener.
     */
    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return ResultAPI.SUCCESS
    }

    override fun disconnect() {}

    override fun showCommunity(viewType: ViewType, url: String?, listener: ShowCommunityListener) {
        val playerInfo = AuthV4Impl.playerInfo
        // Sign-in is checked before anything else. Without player info the caller gets
        // CANCELED/SocialNeedSignIn and no view is opened.
        if (playerInfo == null) {
            LoggerImpl.d("[SocialV4ProviderHive] PlayerInfo is null. Need signIn")
            listener.onShowCommunity(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialNeedSignIn))
            return
        }

        // May be null; it is handed to HiveUi unchanged.
        val activity: Activity? = HiveActivity.recentActivity

        // A null or empty argument falls back to the community URL. Only when both are empty does
        // the call fail with INVALID_PARAM.
        val showUrl = if (url.isNullOrEmpty()) getCommunityUrl() else url // 없으면 커뮤니티 링크 사용
        if (showUrl.isNullOrEmpty()) {
            LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid Url.")
            listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
            return
        }
        // Only hosts passing isWhiteDomain get a body with the device id and player id/token. Any
        // other URL is loaded with an empty postData string.
        val postData: String = if (isWhiteDomain(showUrl)) {
            val postDataObj = putCI(JSONObject())
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                put(postDataObj, HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                put(postDataObj, HiveKeys.KEY_did, did)
                put(postDataObj, HiveKeys.KEY_sdk_version, "4.16.4.0")
                put(postDataObj, HiveKeys.KEY_os_version, Android.getOSVersion())
                put(postDataObj, HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                put(postDataObj, HiveKeys.KEY_os, Platform.getPlatform())
                put(postDataObj, HiveKeys.KEY_device_model, Android.getDeviceModel())
                put(postDataObj, HiveKeys.KEY_country, Android.getCountry())
                put(postDataObj, HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                put(postDataObj, HiveKeys.KEY_player_id, playerInfo.getPlayerId())
                put(postDataObj, HiveKeys.KEY_player_token, playerInfo.getPlayerToken())
            } catch (e: Exception) {
                LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid post data. ${e.message}")
                listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
                return
            }
            postDataObj.toString()
        } else {
            ""
        }

        val webViewClient = SocialV4WebViewClient()
        val chromeClient = SocialV4ChromeClient()
        // Whatever ResultAPI the UI reports on close is forwarded unchanged, so the listener fires
        // once the view is dismissed rather than when it opens.
        val onClosedListener = object : OnClosedListener {
            override fun onClosed(result: ResultAPI) {
                listener.onShowCommunity(result)
            }
        }
        when (viewType) {
            ViewType.FullScreen -> {
                val data = HiveFullscreenViewData(showUrl, postData, webViewClient, chromeClient)
                HiveUi(activity, data).addOnClosedListener(onClosedListener).show()
            }
            ViewType.Frame -> {
                // The Frame variant wraps the same URL, body and clients in a banner view with
                // fixed colours.
                val appearance = HiveCustomViewBanner.ViewAppearance("#2A84D8", "#000000", "#61676d")
                val data = HiveCustomViewBannerData(appearance, showUrl, postData, webViewClient, chromeClient)
                HiveUi(activity, data).addOnClosedListener(onClosedListener).show()
            }
            else -> {
                // no operation
            }
        }
    }

    /**
     * Returns null when there is no metadata. With a "community" key, the string values
     * "1"/"true"/"TRUE" select community_url, and a missing community_url throws JSONException,
     * which yields null. "0"/"false"/"FALSE" and other strings also give null.
     */
    private fun getCommunityUrl(): String? {
        var url: String? = null

        Configuration.getMetaData()?.let { metaData ->
            if (metaData.has("community")) {
                try {
                    // A non-string value such as a JSON boolean makes this cast produce null. That
                    // reaches the null branch and behaves as if the key were absent: the
                    // configured community URL if it is non-blank, otherwise the UrlManager view.
                    val communityFlag = metaData.opt("community") as? String
                    LoggerImpl.d("[SocialV4ProviderHive] Community communityFlag $communityFlag")
                    when (communityFlag) {
                        "1", "true", "TRUE" -> { url = metaData.getString("community_url") }
                        "0", "false", "FALSE" -> { url = null }
                        null -> {
                            url = Configuration.getHiveCommunityUrl().takeIf { it.isNotBlank() }
                            if (url == null) {
                                url = UrlManager.CommunityWeb.getView()
                            }
                        }
                        else -> { url = null }
                    }
                } catch (ex : JSONException) {
                    LoggerImpl.d("[SocialV4ProviderHive] getCommunityUrl exception ${ex.message}")
                    url = null
                }
            } else {
                url = Configuration.getHiveCommunityUrl().takeIf { it.isNotBlank() }
                if (url == null) {
                    url = UrlManager.CommunityWeb.getView()
                }
            }
        }

        return url
    }

    /**
     * A host matches when it equals a listed domain or ends with "." plus that domain, ignoring
     * case. A subdomain of a listed domain passes, but a host that only ends with the domain text
     * without the dot boundary does not. A missing host or a parse error gives false.
     */
    private fun isWhiteDomain(strUrl : String) : Boolean {
        val domainWhiteList = arrayOf("com2us.com", "withhive.com")
        var result = false
        try {
            val parseUrl = Uri.parse(strUrl)
            val tempHost = if (parseUrl.host.isNullOrEmpty()) { "" } else { parseUrl.host }
            val listIsWhiteDomain = domainWhiteList.filter { domain ->
                ((tempHost?.lowercase(Locale.ROOT) == domain) or (tempHost?.endsWith(".$domain", true) == true))
            }.toList()
            result = listIsWhiteDomain.isNotEmpty()
            LoggerImpl.d(SocialV4Impl.TAG, "isWhiteDomain() isWhiteDomain = $result")
        } catch (ex: Exception) {
            LoggerImpl.d(SocialV4Impl.TAG, "isWhiteDomain(url) Invalid url. e: ${ex.message}")
        }
        return result
    }

    private class SocialV4WebViewClient : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {

            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent: $scheme")
            if (scheme.scheme == "hivesocial" && scheme.host == "sharesns") {
                LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"")
                // A missing title is shared as an empty string.
                val title = scheme.parameter["title"] ?: ""
                val url = scheme.parameter["url"]?.let {
                    try {
                        // The url parameter is URL-decoded as UTF-8. A decode failure returns ""
                        // from the let, so the null-fallback log below does not run.
                        URLDecoder.decode(it, Charsets.UTF_8.name())
                    } catch (ex: Exception) {
                        LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"\n exception: ${ex.message}")
                        ""
                    }
                } ?: "".also { it -> LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle url is null") }
                SocialV4Impl.showShare(title, url)
                return true
            }
            return super.schemeEvent(view, scheme)
        }
    }

    private class SocialV4ChromeClient : WebChromeClient() {
        /**
         * Returning true tells the WebView that this client will deliver the selection through
         * filePathCallback. HivePicture's result, including null, is passed straight to
         * onReceiveValue, and the WebView reads null as a cancelled choice.
         */
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            LoggerImpl.i("[SocialV4ChromeClient] Call SocialV4ChromeClient.onShowFileChooser()")
            val listener = object : HivePicture.ChooserResultListener {
                override fun onResult(uris: Array<Uri>?) {
                    filePathCallback?.onReceiveValue(uris)
                }
            }
            HivePicture.getPictureFromChooser(listener)
            return true
        }
    }
}
