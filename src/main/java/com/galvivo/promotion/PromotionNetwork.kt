/*
 * Builds the requests sent to the promotion server and parses the JSON objects that come back into
 * small model classes. Each request method creates a typed Protocol, fills its body inside apply,
 * then calls request with a matching callback wrapper that hands the reply to the caller's lambda.
 * Most requests share a base body from setBasePostBody, which copies the user and game objects
 * made by putPromotionBasePostData and adds a promotion entry. cpi and navigation send flat
 * parameters instead. The additionalInfo field is shared state read each time a body is built, so
 * it must be set before a request for that request to carry it.
 */
package com.galvivo.promotion

import android.text.TextUtils

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Product
import com.prilerex.hivecore.optBooleanOrNull
import com.prilerex.hivecore.optStringOrNull
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object PromotionNetwork {
    /**
     * Sent as additionalinfo in the game object of every base body and in navigation. It is read
     * when each request is built, so a change affects only later requests; it is empty until
     * assigned.
     */
    var additionalInfo: String = ""

    /**
     * Requests init data for one content key and webview type. The reply reaches the callback
     * through InitCallback as an Init, an Int and an optional list of WebViewInfo.
     */
    fun init(
        contentKey: String?,
        webViewType: Promotion.PromotionWebviewType,
        forced: Boolean,
        argDeeplinkJsonObj: JSONObject? = null,
        callback: ((Init, Int, ArrayList<WebViewInfo>?) -> Unit)
    ){
        Protocol<Init>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_content_key, contentKey)
                // pid is always 0 in init requests; only videoEnd, videoClose and the news log
                // calls send a real pid.
                promotionJsonObj.put(HiveKeys.KEY_pid, 0)
                promotionJsonObj.put(HiveKeys.KEY_type_webview, webViewType.value)
                // The flag is sent as the string "on" or "off", not as a JSON boolean; forced =
                // true puts "on".
                promotionJsonObj.put(HiveKeys.KEY_forced, if (forced) "on" else "off")
                promotionJsonObj.put(HiveKeys.KEY_deeplink, argDeeplinkJsonObj)
            } catch (e: Exception) {
                // A failure while filling the promotion object is only logged. The request still
                // goes out with whatever fields were set before the failure.
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] init Exception: $e")
            }
            // The base body runs first, and the promotion object set on the next line takes the
            // place of the placeholder it may leave.
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(InitCallback(callback))
    }

    fun review(
        callback: ((Review) -> Unit)
    ){
        // Sends only the base body, so the promotion entry stays the JSONObject.NULL placeholder.
        Protocol<Review>().apply {
            setBasePostBody()
        }.request(ReviewCallback(callback))
    }

    fun reviewClick(
        userSelected: String,
        callback: ((ReviewClick) -> Unit)
    ){
        // The promotion object holds just the chosen button type, e.g. the string passed as
        // userSelected.
        Protocol<ReviewClick>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_type_button, userSelected)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] reviewClick Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(ReviewClickCallback(callback))
        // This runs after request is called, not from the callback, so the analytics event does
        // not depend on the server's answer.
        AnalyticsImpl.sendReviewClick(userSelected)
    }

    fun moreGames(
        callback: ((MoreGames) -> Unit)
    ){
        Protocol<MoreGames>().apply {
            setBasePostBody()
        }.request(MoreGamesCallback(callback))
    }

    fun moreGamesClick(
        userSelected: String,
        callback: ((MoreGamesClick) -> Unit)
    ){
        // Same body shape as reviewClick, but no analytics event is sent.
        Protocol<MoreGamesClick>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_type_button, userSelected)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(MoreGamesClickCallback(callback))
    }

    fun videoEnd(
        pid: Int,
        callback: ((VideoEnd) -> Unit)
    ){
        // The promotion object carries only the pid of the video that finished.
        Protocol<VideoEnd>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_pid, pid)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(VideoEndCallback(callback))
    }

    fun videoClose(
        pid: Int,
        type: String,
        errorMessage: String,
        runtime: Int,
        callback: ((VideoClose) -> Unit)
    ){
        // Reports a video close with its pid, close type, error message and runtime. runtime is
        // sent as the Int given, with no unit conversion here.
        Protocol<VideoClose>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_pid, pid)
                promotionJsonObj.put(HiveKeys.KEY_type_video_close, type)
                promotionJsonObj.put(HiveKeys.KEY_message, errorMessage)
                promotionJsonObj.put(HiveKeys.KEY_runtime, runtime)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(VideoCloseCallback(callback))
    }

    fun uaUser(
        callback: ((UaUser, Promotion.AppInvitationData) -> Unit)
    ){
        // The callback receives both the raw UaUser and an AppInvitationData, supplied through
        // UaUserCallback.
        Protocol<UaUser>().apply {
            setBasePostBody()
        }.request(UaUserCallback(callback))
    }

    fun uaSenderInfo(
        callback: ((UaSenderInfo, Promotion.AppInvitationSenderInfo) -> Unit)
    ){
        Protocol<UaSenderInfo>().apply {
            setBasePostBody()
            // Unlike the other base-body requests, this one adds flat appindex and receiver_vid
            // params beside user and game rather than inside the promotion object. receiver_vid is
            // the current account's vid, read at call time.
            setParam("appindex", Configuration.appindex)
            setParam("receiver_vid", HiveLifecycle.account.vid)
        }.request(UaSenderInfoCallback(callback))
    }

    fun newsLogOpenAPI(
        webviewInfo: WebViewInfo,
        callback: ((NewsLogOpenBanner) -> Unit)
    ){
        // Logs that a banner was shown, using identifiers taken from a WebViewInfo parsed earlier
        // from a server reply.
        Protocol<NewsLogOpenBanner>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_pid, webviewInfo.pid)
                // bannerDetail is optional, so this value is null when the webview had no
                // banner_detail. A BannerDetail parsed without bucket_number gives 0.
                promotionJsonObj.put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
                // A null groupId or isAdvGroup is replaced with JSONObject.NULL instead of a
                // Kotlin null.
                promotionJsonObj.put(HiveKeys.KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
                promotionJsonObj.put(HiveKeys.KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogOpenAPI Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(NewsLogOpenAPICallback(callback))
    }

    fun newsLogClickAPI(
        webviewInfo: WebViewInfo,
        callback: ((NewsLogClickBanner) -> Unit)
    ){
        // Same body as newsLogOpenAPI, sent as a click log.
        Protocol<NewsLogClickBanner>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_pid, webviewInfo.pid)
                promotionJsonObj.put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
                promotionJsonObj.put(HiveKeys.KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
                promotionJsonObj.put(HiveKeys.KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(NewsLogClickAPICallback(callback))
    }

    fun newsLogClickAPI(
        pid: Int,
        callback: ((NewsLogClickBanner) -> Unit)
    ){
        // Click log for callers that only have a pid. No bucket number is sent, and group_id and
        // is_adv_group are always JSONObject.NULL. The reply goes through its own wrapper,
        // NewsLogClickAPIPidCallback.
        Protocol<NewsLogClickBanner>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_pid, pid)
                promotionJsonObj.put(HiveKeys.KEY_group_id, JSONObject.NULL)
                promotionJsonObj.put(HiveKeys.KEY_is_adv_group, JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(NewsLogClickAPIPidCallback(callback))
    }

    fun cpi(
        authType: String,
        callback: ((Cpi) -> Unit)
    ){
        // Reports install attribution data with a flat set of params. It never calls
        // setBasePostBody, so no user, game or promotion object is sent.
        Protocol<Cpi>().apply {
            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                // authType selects which stored device id is sent. Exactly "v1" reads
                // AuthKeys.DID; any other value reads AuthV4Keys.DID. The same string goes out as
                // vid_type.
                val didKey = if(TextUtils.equals(authType, "v1")) AuthKeys.DID else AuthV4Keys.DID
                setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(didKey))
                setParam(HiveKeys.KEY_vid_type, authType)
                setParam(HiveKeys.KEY_device, Android.deviceModel)
                setParam(HiveKeys.KEY_os_version, Android.oSVersion)
                setParam(HiveKeys.KEY_referrer, AnalyticsReferrerSender.referrer)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_device_language, Android.language)
                setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
                setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
                // Limit-ad-tracking is sent as 1 or 0, not as a boolean.
                setParam(HiveKeys.KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking) 1 else 0)
                // A failure reading the deferred link is dropped here, so it never reaches the
                // outer catch and is not logged as a cpi failure.
                try {
                    // deferred_link is added only when the stored info is non-empty.
                    // TextUtils.isEmpty treats both null and "" as empty.
                    if (!TextUtils.isEmpty(ConfigurationImpl.deferredDeeplinkInfo)) {
                        LoggerImpl.d("CPI action, defer : "+ConfigurationImpl.deferredDeeplinkInfo)
                        setParam(HiveKeys.KEY_deferred_link, ConfigurationImpl.deferredDeeplinkInfo)
                    } else {
                        LoggerImpl.d("CPI action, defer empty")
                    }
                } catch (e: Exception) {
                    // the deferred link is optional, so failures here are ignored
                }
            } catch (e: Exception) {
                // Any other failure is logged, and the request is still sent with the params set
                // so far.
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] cpi Exception: $e")
            }
        }.request(CpiCallback(callback))
    }

    fun navigation(
        callback: ((Navigation) -> Unit)
    ){
        // Requests navigation data with flat params read from configuration, the device and the
        // current account. No base body is used.
        Protocol<Navigation>().apply {
            try {
                val account = HiveLifecycle.account

                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_language, Android.language)
                setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
                setParam(HiveKeys.KEY_device_country, Android.country)
                setParam(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                setParam(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                setParam(HiveKeys.KEY_app_version, Product.buildVersion)
                setParam(HiveKeys.KEY_age_gate_u13, ConfigurationImpl.ageGateU13)
                // The theme value is lowercased with Locale.US, so the result does not depend on
                // the device locale, such as the Turkish dotless i.
                setParam(HiveKeys.KEY_hive_theme, ConfigurationImpl.hiveTheme.value.lowercase(Locale.US))
                setParam(HiveKeys.KEY_timezone, Configuration.timezone)
                // did is read from Property, as in putPromotionBasePostData.
                setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
                // Unlike the base body, a blank vid is sent as it is here, with no replacement
                // value.
                setParam(HiveKeys.KEY_vid, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
                setParam(HiveKeys.KEY_player_token, account.accessToken)
                setParam(HiveKeys.KEY_vid, account.vid)
                setParam(HiveKeys.KEY_uid, account.uid)
                // Carries the shared additionalInfo value as it stands when navigation is called.
                setParam(HiveKeys.KEY_additionalinfo, additionalInfo)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] navigation Exception: $e")
            }
        }.request(NavigationCallback(callback))
    }

    fun bannerList(
        campaignType: String,
        bannerType: String,
        callback: ((BannerList) -> Unit)
    ){
        // Requests the banner list for one campaign type and one banner type, both placed in the
        // promotion object.
        Protocol<BannerList>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_type_camp, campaignType)
                promotionJsonObj.put(HiveKeys.KEY_type_banner, bannerType)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] bannerList Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(BannerListCallback(callback))
    }

    fun banner(
        typeCamp: String,
        typeBanner: String,
        callback: ((Banner, ArrayList<Promotion.PromotionBanner>) -> Unit)
    ){
        // Same body as bannerList. The callback also receives a list of PromotionBanner, supplied
        // through BannerCallback.
        Protocol<Banner>().apply {
            val promotionJsonObj = JSONObject()
            try {
                promotionJsonObj.put(HiveKeys.KEY_type_camp, typeCamp)
                promotionJsonObj.put(HiveKeys.KEY_type_banner, typeBanner)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] banner Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionJsonObj)
        }.request(BannerCallback(callback))

    }

    fun badge(
        callback: ((com.prilerex.hiveprotocol.promotionv2.Badge) -> Unit)
    ){
        // Builds click_info from PromotionBadgeManager.timeContentsRequested, one array element
        // per stored key, and sends it as the promotion object.
        Protocol<com.prilerex.hiveprotocol.promotionv2.Badge>().apply {
            val promotionClickInfo = JSONObject()
            val clickInfo = JSONArray()
            try {
                val timeContentsRequested = PromotionBadgeManager.timeContentsRequested
                for (key in timeContentsRequested.keys()) {
                    // Keys whose value is not a JSON object are skipped and add nothing to
                    // click_info.
                    val value = timeContentsRequested.optJSONObject(key) ?: continue
                    // news and notice entries are identified by dashboard navigation id, all
                    // others by content key, and the unused id is sent as "". Key "12" with
                    // type_webview "news" gives dashboard_nav_id "12" and content_key ""; with
                    // type "event" it gives dashboard_nav_id "" and content_key "12".
                    if (value.optString("type_webview") == "news" || value.optString("type_webview") == "notice") {
                        value.put(HiveKeys.KEY_dashboard_nav_id, key)
                        value.put(HiveKeys.KEY_content_key, "")
                    } else {
                        value.put(HiveKeys.KEY_dashboard_nav_id, "")
                        value.put(HiveKeys.KEY_content_key, key)
                    }
                    clickInfo.put(value)
                }
                // With no stored entries, click_info is sent as an empty array.
                promotionClickInfo.put("click_info", clickInfo)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] badge Exception: $e")
            }
            setBasePostBody()
            setParam(HiveKeys.KEY_promotion, promotionClickInfo)
        }.request(BadgeCallback(callback))
    }

    /**
     * Parses a webview appearance object. Each colour field starts with a fixed default and keeps
     * it when its key is missing.
     */
    class ViewAppearance(jsonObj: JSONObject)
    {
        private val jsonObj = jsonObj
        var type = ""
        var frameColor = "#ff9030"
        var navbarColor = "#ba9d81"
        var navbarButtonInactiveColor = "#f9f9f9"

        init {
            try {
                // type is required: getString throws when it is absent, and the catch then skips
                // the colour lines. In that case all colours keep their defaults and type stays
                // empty.
                type = jsonObj.getString("type")
                frameColor = jsonObj.optString("frame_color", frameColor)
                navbarColor = jsonObj.optString("navbar_color", navbarColor)
                navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", navbarButtonInactiveColor)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
            }
        }

        override fun toString(): String {
            // Like every model class here, toString prints the source JSON indented by 4 spaces,
            // not the parsed fields.
            return jsonObj.toString(4)
        }
    }

    /**
     * Parses one menu entry using only opt getters, so missing keys give 0 or "" and never throw.
     * icon and contents stay null when their objects are absent.
     */
    class Menu(jsonObject: JSONObject)
    {
        private val jsonObject = jsonObject
        var id = 0
        var order = 0
        var title = ""
        var promotionType = ""
        var bannerType = ""
        var icon: Icon? = null
        var contents: Contents? = null
        var lastBannerUpdated = 0

        init {
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")
            val iconJsonObj = jsonObject.optJSONObject("icon")
            if (iconJsonObj != null) {
                icon = Icon(iconJsonObj)
            }
            val jsonContentJsonObj = jsonObject.optJSONObject("contents")
            if (jsonContentJsonObj != null) {
                contents = Contents(jsonContentJsonObj)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }

        /**
         * Holds the three icon variants; a missing key gives an empty string.
         */
        class Icon(jsonObject: JSONObject)
        {
            private val jsonObject = jsonObject
            var onLightDark = ""
            var offLight = ""
            var offDark = ""

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }
            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        /**
         * Holds area, link and accept; a missing key gives an empty string.
         */
        class Contents(jsonObject: JSONObject)
        {
            private val jsonObject = jsonObject
            var area = ""
            var link = ""
            var accept = ""
            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }
            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }
    }

    /**
     * Parses banner_detail. rawdata keeps the source text as it was at construction.
     */
    class BannerDetail(jsonObj: JSONObject) {
        private val jsonObj = jsonObj
        var bucketNumber = 0
        var imageUrl: String? = null
        var interworkUrl: String? = null
        var bannerLink: String? = null
        var typeLink: String? = null
        var eventPeriod: EventPeriod? = null
        var rawdata: String? = jsonObj.toString()

        class EventPeriod(jsonObj: JSONObject) {
            var visiable = "n"
            var periodText: String? = null
            var message: String? = null
            var time: String? = null

            init {
                try {
                    visiable = jsonObj.optString("visiable", "n")
                    // visiable defaults to "n". Only the exact value "y" loads text, message and
                    // time; otherwise they stay null.
                    if ("y" == visiable) {
                        // With a null fallback, a missing text gives null, while missing message
                        // or time give an empty string.
                        periodText = jsonObj.optString("text", null)
                        message = jsonObj.optString("message")
                        time = jsonObj.optString("time")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        init {
            try {
                bucketNumber = jsonObj.optInt("bucket_number")
                // These four use getString, so the first missing key throws and every field after
                // it stays null, event_period included. bucketNumber, read first with optInt, is
                // kept.
                imageUrl = jsonObj.getString("image")
                interworkUrl = jsonObj.getString("interwork_url")
                bannerLink = jsonObj.getString("link")
                typeLink = jsonObj.getString("type_link")
                val eventPeriodJsonObj: JSONObject? = jsonObj.optJSONObject("event_period")
                if (eventPeriodJsonObj != null) {
                    eventPeriod = EventPeriod(eventPeriodJsonObj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    class WebBanner(jsonObj: JSONObject) {
        private val jsonObj = jsonObj
        /**
         * use is 0 when the key is missing or not a number.
         */
        var use = jsonObj.optInt("use")

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Parses badge timing from the server's badge object. startDate and expire default to -1.
     */
    class Badge(jsonObj: JSONObject) {
        private val jsonObj = jsonObj
        var typeBadge = ""
        var startDate = -1
        var expire = -1

        init {
            try {
                // The three reads use throwing getters in order, so a missing or non-numeric field
                // leaves it and the later ones at their defaults. Without expire_second, typeBadge
                // and startDate are set while expire stays -1.
                typeBadge = jsonObj.getString("type_badge")
                startDate = jsonObj.getInt("startdate")
                expire = jsonObj.getInt("expire_second")
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] Badge Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Parses one webview entry. Scalar fields use opt getters, so a missing key gives "" or 0.
     * Each nested object is parsed only when present, so badge, appearance, bannerDetail and
     * webBanner may be null. Its pid, bannerDetail, groupId and isAdvGroup feed the news log
     * requests.
     */
    class WebViewInfo(jsonObj: JSONObject) {

        private val jsonObj = jsonObj
        /**
         * originJson can be reassigned, but toString uses the private jsonObj, so reassigning it
         * does not change what toString prints.
         */
        var originJson: JSONObject = jsonObj
        var url = ""
        var typeWebView = ""
        var contentKey = ""
        var style = ""
        var pid = 0
        var state = 0
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null
        var groupId: String? = null
        var isAdvGroup: Boolean? = null

        init {
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")
            val badgeJsonObj = jsonObj.optJSONObject("badge")
            if (badgeJsonObj != null) {
                badge = Badge(badgeJsonObj)
            }
            val jsonAppearance = jsonObj.optJSONObject("appearance")
            if (jsonAppearance != null) {
                appearance = ViewAppearance(jsonAppearance)
            }
            val bannerDetailJsonObj = jsonObj.optJSONObject("banner_detail")
            if (bannerDetailJsonObj != null) {
                bannerDetail = BannerDetail(bannerDetailJsonObj)
            }
            val webBannerJsonObj = jsonObj.optJSONObject("web_banner")
            if (webBannerJsonObj != null) {
                webBanner = WebBanner(webBannerJsonObj)
            }
            // groupId and isAdvGroup are nullable. The news log requests send a null value as
            // JSONObject.NULL.
            groupId = jsonObj.optStringOrNull("group_id")
            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Parses a pid and its images, keeping them in array order.
     */
    class BannerImageInfo(jsonObj: JSONObject) {
        private val jsonObj = jsonObj
        var pid = 0
        var imageUrls: java.util.ArrayList<BannerImage> = java.util.ArrayList()

        class BannerImage(jsonObject: JSONObject) {
            var bucketNumber = 0
            var url: String? = null
            init {
                try {
                    bucketNumber = jsonObject.optInt("bucket_number")
                    // url uses getString, so an image without url keeps url null but is still
                    // added with its bucket number.
                    url = jsonObject.getString("url")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        init {
            try {
                pid = jsonObj.optInt("pid")
                val jsonImages: JSONArray? = jsonObj.optJSONArray("images")
                if (jsonImages != null) {
                    var i = 0
                    val size = jsonImages.length()
                    // The do-while runs only when size > 0 and stops after index size - 1; size 3
                    // builds images 0, 1 and 2. If an element is not an object, getJSONObject
                    // throws, the loop ends and the images before it are kept.
                    if (size > 0) {
                        do {
                            val jsonObject: JSONObject = jsonImages.getJSONObject(i)
                            val bannerImage = BannerImage(jsonObject)
                            imageUrls.add(bannerImage)
                        } while (++i < size)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Builds a fresh base object on every call, so account and configuration changes reach each
     * request, and copies its user and game parts onto this request. The promotion entry is set to
     * JSONObject.NULL only when isNull reports it, so every caller here sets its own promotion
     * object afterwards.
     */
    private fun Protocol<*>.setBasePostBody(): Protocol<*> {
        LoggerImpl.d("[PromotionNetwork] setBasePostBody")
        val basePostData = JSONObject().putPromotionBasePostData()
        // If putPromotionBasePostData failed before adding user or game, optJSONObject returns
        // null and that null is what setParam receives.
        this.setParam(HiveKeys.KEY_user, basePostData.optJSONObject(HiveKeys.KEY_user.value))
        this.setParam(HiveKeys.KEY_game, basePostData.optJSONObject(HiveKeys.KEY_game.value))
        if (this.isNull(HiveKeys.KEY_promotion)) {
            this.setParam(HiveKeys.KEY_promotion, JSONObject.NULL)
        }
        return this
    }

    /**
     * Fills the receiver with user, game and a null promotion entry, read from the account, the
     * stored device id, the display and configuration at call time. It returns the same object for
     * chaining.
     */
    internal fun JSONObject.putPromotionBasePostData(): JSONObject {
        LoggerImpl.d("[PromotionNetwork] putPromotionBasePostData")
        try {
            val account = HiveLifecycle.account
            var vid = account.vid
            // A null or blank vid becomes the fixed string "-703", so vid is never blank in the
            // base body.
            vid = if (vid.isNullOrBlank()) "-703" else vid
            val vidType = account.vidType
            val accessToken = account.accessToken
            // The device id here always comes from AuthKeys.DID; cpi chooses between AuthKeys.DID
            // and AuthV4Keys.DID by auth type.
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            // Measured against the most recently recorded activity. Width and height below are
            // sent as strings, so x = 1080 gives "1080".
            val displaySize = Android.getDisplaySize(HiveActivity.recentActivity)

            val userJsonObj = JSONObject().putCI().apply {
                put(HiveKeys.KEY_vid, vid)
                put(HiveKeys.KEY_vid_type, vidType)
                put(HiveKeys.KEY_player_token, accessToken)
                put(HiveKeys.KEY_uid, account.uid)
                put(HiveKeys.KEY_world, ConfigurationImpl.serverId)
                put(HiveKeys.KEY_did, did)
                // mac, like lib_version in the game object, is always sent as JSON null.
                put(HiveKeys.KEY_mac, JSONObject.NULL)
                put(HiveKeys.KEY_advertising_id, Android.advertisingId)
                put(HiveKeys.KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking) 1 else 0)
                put(HiveKeys.KEY_language, ConfigurationImpl.hiveLanguage)
                put(HiveKeys.KEY_country, Android.country)
                put(HiveKeys.KEY_width, displaySize.x.toString())
                put(HiveKeys.KEY_height, displaySize.y.toString())
                put(HiveKeys.KEY_device, Android.deviceModel)
                put(HiveKeys.KEY_os_version, Android.oSVersion)
            }

            val gameJsonObj = JSONObject().apply {
                // appid and the SDK version here come from com.galvivo.Configuration, not from the
                // hivecore Configuration or ConfigurationImpl used elsewhere in this object.
                put(HiveKeys.KEY_appid, com.galvivo.Configuration.appId)
                put(HiveKeys.KEY_app_version, Android.appVersion)
                put(HiveKeys.KEY_app_versioncode, Android.appVersionCode)
                put(HiveKeys.KEY_lib_version, JSONObject.NULL)
                put(HiveKeys.KEY_sdk_version, com.galvivo.Configuration.hiveSDKVersion)
                put(HiveKeys.KEY_additionalinfo, additionalInfo)
            }
            this.put(HiveKeys.KEY_user, userJsonObj)
            this.put(HiveKeys.KEY_game, gameJsonObj)
            this.put(HiveKeys.KEY_promotion, JSONObject.NULL)
        } catch (e: java.lang.Exception) {
            // The failure is logged and the receiver is returned with whatever was put before it,
            // possibly without user or game.
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] putPromotionBasePostData Exception : $e")
        }
        return this
    }
}
