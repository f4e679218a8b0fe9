/*
 * Hosts a promotion web page inside a frame layout: subclasses build the view tree through
 * onCreateView and supply the web view through onCreateWebView, while this base class configures
 * that web view and loads the stored URL, by POST when post data is set and by GET otherwise. A
 * main-thread handler runs a load timeout that replaces the page with a bundled error page, and a
 * JavaScript object named "Android" lets that page ask for a retry, which goes through reload().
 * Back and forward steps skip history entries of that error page. WebViewInfo and its nested
 * classes parse a promotion's JSON into fields with fallback values. showWebView must run before
 * show, reload or the history methods, because mWebView is lateinit.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.optBooleanOrNull
import com.prilerex.hivecore.optStringOrNull
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import org.json.JSONException
import org.json.JSONObject

internal abstract class PromotionView : FrameLayout {

    /**
     * Timeout runnables and JavaScript retry callbacks are all posted here, so the web view is
     * only touched on the main thread.
     */
    internal var myHandler = Handler(Looper.getMainLooper())
    /**
     * startTime is subtracted from System.nanoTime() in timeoutEvent.
     */
    internal var startTime: Long = 0
    /**
     * updateTimeout schedules the timer only while this is 0, and the generic branch of reload
     * resets it to 0.
     */
    internal var finishTime: Long = 0
    internal var targetTimeout: Long = 0
    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    protected var buttonClickedListener: ButtonClickedListener? = null
    /**
     * Invoking this before assignment throws, so callers check isSchemeEventFuncInitialized first.
     */
    lateinit var schemeEventFunc: (Scheme) -> Boolean
    /**
     * Assigned only by the three-argument constructor and read in onAttachedToWindow.
     */
    private var useCutout = true
    private var mWebViewClient: HiveWebViewClient = PromotionWebViewClient(this)
    private var mWebChromeClient: WebChromeClient = PromotionWebChromeClient(this)

    // View
    internal lateinit var mRoot: PromotionView

    internal var lastUpdateTime: Long = 0

    internal var promotion_view_full_loadingbar: ProgressBar? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null // Custom Banner View / Full ScreenView Loading ProgressBar
    internal var promotion_view_spinner: ProgressBar? = null

    protected lateinit var mWebView: HiveWebView
    internal var mUrl: String? = null
    internal var isLoading = false
    var mPostdata: String? = null
    /**
     * Guards show(): while true, show() loads nothing. reload clears it to force a fresh load and
     * sets it after a history step.
     */
    internal var isRequest = false
    /**
     * Holds the web view state across reCreate().
     */
    private var webBundle = Bundle()

    internal var mActivity: Activity
    internal var mWebViewInfo: WebViewInfo

    fun getWebView(): HiveWebView? = mWebView

    fun isSchemeEventFuncInitialized(): Boolean = ::schemeEventFunc.isInitialized

    /**
     * A null listener is ignored, so this method cannot clear a listener that is already set.
     */
    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        listener?.let { buttonClickedListener = it }
    }

    // 이전 인덱스 설정 (back)
    protected fun getBackUrlIndex(): Int {
        // Walks backward from the entry before the current one and counts each consecutive error
        // page entry. For example, with history [A, err, err, current] and current index 3, it
        // returns -3 and lands on A. If no usable entry exists, canGoBackOrForward fails and 0 is
        // returned, so a single-entry history gives 0.
        val copyBackForwardList: WebBackForwardList = mWebView.copyBackForwardList()
                ?: return 0

        var index: Int = copyBackForwardList.currentIndex - 1
        var forwardIndicator: Int = -1
        while (index >= 0) {
            val path: String = copyBackForwardList.getItemAtIndex(index--).url

            if (path.contains("hive_error_embed.html")) {
                forwardIndicator--
                if (index < 0)
                    break
            } else {
                break
            }
        }
        if(!mWebView.canGoBackOrForward(forwardIndicator))
        {
            forwardIndicator=0 //값이 없다면 0으로 돌려준다.
        }
        return forwardIndicator
    }

    // 다음 인덱스 설정 (forward)
    protected fun getForwardUrlIndex(): Int {
        // This mirrors getBackUrlIndex going forward. With [current, err, B] and current index 0,
        // the count reaches 2 at B, so it returns 2. A result that cannot be reached becomes 0.
        val copyBackForwardList: WebBackForwardList = mWebView.copyBackForwardList()
                ?: return 0

        var forwardIndicator: Int = 1
        val size = copyBackForwardList.size
        var i = copyBackForwardList.currentIndex + 1
        while (i < size) {
            val path: String = copyBackForwardList.getItemAtIndex(i++).url

            if (path.contains("hive_error_embed.html")) {
                forwardIndicator++
                if (i >= size)
                    break
            } else {
                break
            }
        }
        if(!mWebView.canGoBackOrForward(forwardIndicator))
        {
            // 값이 없다면 0으로 돌려준다.
            forwardIndicator=0
        }
        return forwardIndicator
    }


    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    /**
     * This is called from the constructors, so an override runs before the subclass's own property
     * initializers.
     */
    internal abstract fun onCreateView(url: String)

    internal abstract fun onCreateWebView(): HiveWebView

    /**
     * The URL is taken from webViewInfo.url.
     */
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        onCreateView(webViewInfo.url)
    }

    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        // With an empty JSON object, every field keeps its fallback: "" strings, 0 numbers and
        // null nested objects.
        mWebViewInfo = WebViewInfo(JSONObject())
        onCreateView(url)
    }

    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        // This runs after this(activity, url) has already called onCreateView.
        this.useCutout = useCutout
    }

    interface ButtonClickedListener {
        fun onClose()
        fun onForce(type: String, pid: Int)
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // When cutouts are disabled, the root is painted black and padded by the cutout's safe
        // insets. The listener repeats this on every inset change.
        if (!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    // WebView 상태를 보존하면서 뷰를 다시 생성한다.
    open fun reCreate() {
        // The state is saved before removeAllViewsInLayout drops the current views. If the
        // restored history is empty, reload() forces a fresh load.
        getWebView()?.saveState(webBundle)
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        getWebView()?.restoreState(webBundle)
        val list = getWebView()?.copyBackForwardList()
        var isEmpty = false

        // A null list leaves isEmpty false, so no reload happens.
        if (list != null && list.size == 0) {
            isEmpty = true
        }
        if (isEmpty) {
            reload()
        }
    }

    private fun setDisplayCutoutNever(rootView: View) {
        // Display cutouts exist only from API 28, so older versions do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setBackgroundColor(Color.BLACK)

            // Any failure while reading insets is logged and does not propagate.
            try {
                rootView.rootWindowInsets.displayCutout?.run {
                    rootView.setPadding(
                            safeInsetLeft,
                            safeInsetTop,
                            safeInsetRight,
                            safeInsetBottom
                    )
                }
            } catch (e: Exception) {
                Logger.w("[PromotionView] setDisplayCutoutNever()\ne: ${e.message}")
            }
        }
    }

    private fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The insets are returned unchanged: this listener only re-pads and does not consume
            // them.
            rootView.setOnApplyWindowInsetsListener { view, windowInsets ->
                setDisplayCutoutNever(view)
                windowInsets
            }
        }
    }

    /**
     * Creates and configures the web view but loads nothing. It stores mUrl for show().
     * LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale, and a text zoom of
     * 100 ignores the system font scale.
     */
    open fun showWebView(url: String) {
        mWebView = onCreateWebView()

        val scheme = Scheme(Uri.parse(url))
        webViewBackgroundTransparency(scheme)

        mWebView.apply {
            webViewClient = mWebViewClient
            webChromeClient = mWebChromeClient
            getSettings().setJavaScriptEnabled(true)
            getSettings().setDefaultTextEncodingName("UTF-8")
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
            getSettings().setTextZoom(100)

            // retry javascript interface
            addJavascriptInterface(object {
                @JavascriptInterface
                fun retry() {
                    Log.d("JS", "retry no params")
                    myHandler.post {
                        this@PromotionView.reload()
                    }
                }

                @JavascriptInterface
                fun retry(value: String) {
                    Log.d("JS", "retry with params: $value")
                    myHandler.post {
                        this@PromotionView.reload()
                    }
                }
            }, "Android")
        }

        mUrl = url
    }
    fun webViewBackgroundTransparency(scheme: Scheme)
    {
        // The background becomes transparent only when the URL's hive_transparent parameter equals
        // exactly "true".
        if (scheme.parameter["hive_transparent"] == "true") {
            mWebView.setBackgroundColor(Color.TRANSPARENT)
        }
    }
    protected fun reload() {

        // For the three listed root types, when history allows it, the web view steps back one
        // entry and the timer restarts with the last timeout. Otherwise isRequest is cleared so
        // show() reloads mUrl. Any other root type always reloads and also resets finishTime,
        // which lets the timer be scheduled again.
        when (mRoot) {
            is PromotionViewFullscreen -> {
                if (mWebView.canGoBack()) {
                    mWebView.goBackOrForward(-1)
                    isRequest = true
                    updateTimeout(targetTimeout)
                } else {
                    isRequest = false
                    show()
                }
            }
            is PromotionCustomViewFullscreen -> {
                if (mWebView.canGoBack()) {
                    mWebView.goBackOrForward(-1)
                    isRequest = true
                    updateTimeout(targetTimeout)
                } else {
                    isRequest = false
                    show()
                }
            }

            is PromotionCustomViewBanner -> {
                if (mWebView.canGoBack()) {
                    mWebView.goBackOrForward(-1)
                    isRequest = true
                    updateTimeout(targetTimeout)
                } else {
                    isRequest = false
                    show()
                }
            }
            else -> {
                isRequest = false
                finishTime=0L
                show()
            }
        }
    }

    open fun show() {
        // When mUrl is null nothing loads, yet isRequest still becomes true. Post data is sent as
        // UTF-8 bytes, which is Kotlin's default for toByteArray().
        if (!isRequest) {
            mUrl?.let { url ->
                mPostdata?.let { mWebView.postUrl(url, it.toByteArray()) } ?:
                    mWebView.loadUrl(url)
            }
            isRequest = true
        }
    }

    /**
     * start LoadPage Timer
     */
    private fun updateTimeout(timeout: Long) {
        // The pending timer is always cancelled first. A timeout of 0 or less, or a nonzero
        // finishTime, leaves no timer running.
        targetTimeout = timeout
        myHandler.removeCallbacks(timeoutEvent)
        if (targetTimeout > 0 && finishTime == 0L) {
            myHandler.postDelayed(timeoutEvent, targetTimeout)
        }
    }

    fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }

    internal var timeoutEvent: Runnable

    /**
     * Init blocks run in declaration order before the secondary constructor bodies, so
     * timeoutEvent already exists when onCreateView runs. The interval check only decides whether
     * to log: the error page is shown either way.
     */
    init {
        timeoutEvent = Runnable {
            val interval = System.nanoTime() - startTime
            if (interval < targetTimeout) {
                Logger.d(TAG, "TimeoutEvent in = " + interval + "/ " + targetTimeout)
            }
            showErrorPage()
        }
    }

    fun showErrorPage() {
        // The error page URL carries the game language as lang. It contains hive_error_embed.html,
        // which is what the history methods skip.
        mWebView.stopLoading()
        val lang = Configuration.getGameLanguage()
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$lang")
    }

    /**
     * opt* lookups never throw, so missing keys give "" or 0, and nested objects stay null when
     * their key is absent. toString pretty-prints the source JSON with a 4-space indent.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {
        var url = ""
        var typeWebView = ""
        var contentKey = ""
        var pid = 0
        var state = 0
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var style = ""
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null
        var groupId: String? = null
        var isAdvGroup: Boolean? = null // 기존 규격 Boolean != null 인 경우를 그대로 사용함


        init {
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")
            jsonObj.optJSONObject("badge")?.let { badge = Badge(it) }
            jsonObj.optJSONObject("appearance")?.let { appearance = ViewAppearance(it) }
            jsonObj.optJSONObject("banner_detail")?.let { bannerDetail = BannerDetail(it) }
            jsonObj.optJSONObject("web_banner")?.let { webBanner = WebBanner(it) }
            groupId = jsonObj.optStringOrNull("group_id")
            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

        class Badge internal constructor(private val jsonObj: JSONObject) {
            var typeBadge = ""
            var startDate = -1
            var expire = -1

            init {
                // getString and getInt throw on a missing key. Fields read before the failure keep
                // their values and the rest stay at their defaults. For example, a missing
                // "startdate" leaves startDate and expire at -1, but typeBadge is still set.
                try {
                    typeBadge = jsonObj.getString("type_badge")
                    startDate = jsonObj.getInt("startdate")
                    expire = jsonObj.getInt("expire_second")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] Badge Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }


        class ViewAppearance internal constructor(private val jsonObj: JSONObject) {
            var type = ""
            var frameColor = "#ff9030"
            var navbarColor = "#ba9d81"
            var navbarButtonInactiveColor = "#f9f9f9"


            init {
                try {
                    // "type" is required. If it is missing, the colors are never read, but they
                    // keep the same values the opt fallbacks would give.
                    type = jsonObj.getString("type")
                    frameColor = jsonObj.optString("frame_color", "#ff9030")
                    navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                    navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class BannerDetail internal constructor(private val jsonObj: JSONObject) {

            var rawdata: String? = null
            var bucketNumber = 0
            var imageUrl: String? = null
            var interworkUrl: String? = null
            var portImageUrl: String? = null
            var landImageUrl: String? = null
            var bannerLink: String? = null
            var typeLink: String? = null
            var eventPeriod: EventPeriod? = null

            init {
                // rawdata is set before the try block, so it survives a parse failure.
                rawdata = jsonObj.toString()
                try {
                    bucketNumber = jsonObj.optInt("bucket_number")
                    // org.json optString returns "" for a missing key, so these two fields are
                    // never null after parsing.
                    jsonObj.optString("image").also { imageUrl = it }
                    jsonObj.optString("interwork_url").also { interworkUrl = it }
                    jsonObj.optStringOrNull("port_image").also { portImageUrl = it }
                    jsonObj.optStringOrNull("land_image").also { landImageUrl = it }
                    // "link" and "type_link" are required. If "link" is missing, typeLink and
                    // eventPeriod stay null.
                    jsonObj.getString("link").also { bannerLink = it }
                    jsonObj.getString("type_link").also { typeLink = it }
                    jsonObj.optJSONObject("event_period")?.let { eventPeriod = EventPeriod(it) }
                } catch (e: JSONException) {
                    Logger.w("[PromotionView] BannerDetail.init()\ne: ${e.message}")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }

            class EventPeriod internal constructor(jsonObj: JSONObject) {

                var visiable = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                init {
                    try {
                        visiable = jsonObj.optString("visiable", "n")
                                .also {
                                    // text, message and time are read only when visiable is
                                    // exactly "y", so otherwise they stay null. A missing "text"
                                    // yields null through the null fallback.
                                    if ("y" == it) {
                                        periodText = jsonObj.optString("text", null)
                                        message = jsonObj.optString("message")
                                        time = jsonObj.optString("time")
                                    } }
                    } catch (e: JSONException) {
                        Logger.w("[PromotionView] EventPeriod.init()\ne: ${e.message}")
                    }
                }
            }

        }

        class WebBanner internal constructor(private val jsonObj: JSONObject) {

            /**
             * Defaults to 0 when "use" is absent.
             */
            var use: Int = jsonObj.optInt("use")

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

    }

    companion object {
        /**
         * Resolves to "PromotionView" and tags this class's log lines.
         */
        val TAG = PromotionView::class.java.simpleName
    }
}
