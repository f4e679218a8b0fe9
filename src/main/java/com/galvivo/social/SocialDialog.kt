/*
 * Hosts a server web page in a full-screen dialog and acts on the custom-scheme URLs that page
 * navigates to. A constructor or companion factory fixes the URL, and the factory also sets the
 * companion's shared loginWebViewType, so it must run before show. Showing the dialog fires the
 * OnShowListener, which POSTs a JSON body built by loadUrlCI. SocialWebViewClient turns each
 * "c2shub" URL's query into a JSONObject and passes it to a handle* method. Each handler answers
 * the page through a "javascript:" URL, stores session values in Property, or sets closeParam and
 * calls dismiss. dismiss runs once per instance and maps closeParam to the ResultAPI given to
 * closeHandler.
 */
package com.galvivo.social

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.repayment.Repayment
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.userengagement.UserEngagementEvent

import kotlin.math.floor

import org.json.JSONException
import org.json.JSONObject

/**
 * Every secondary constructor chains here and then assigns the lateinit url. Building through this
 * primary constructor alone leaves url unset, so showing the dialog would throw
 * UninitializedPropertyAccessException from the OnShowListener. shouldShow true makes the window
 * visible as soon as it is shown. When it is false, the window stays hidden until the first page
 * finishes, and a load error dismisses the dialog.
 */
internal class SocialDialog(
    val activity: Activity,
    private val shouldShow: Boolean,
    val themeId: Int,
    private val closeHandler: SocialHive.ShowHiveDialogDataListener?
) :
    Dialog(activity, themeId) {

    /**
     * Set only by the type constructor. loadUrlCI reads it to add the inquiries anchor for
     * MYINQUIRY.
     */
    private var type: SocialHive.HiveDialogType? = null
    private lateinit var url: String
    /**
     * Set only by the two additionalInfo constructors, and only when their URL equals
     * UrlManager.CustomerCenter.inquiry. Any other URL drops additionalInfo.
     */
    private var chatbotJsonString: String? = null
    /**
     * When true, setTransparentUI gives both bars a translucent black background and makes the web
     * view transparent.
     */
    private var isClear: Boolean = false;
    private lateinit var webView: HiveWebView
    private lateinit var spinner: ProgressBar
    private lateinit var topLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation
    /**
     * Replaced in onCreate with the activity's requested orientation. onPageStarted restores it
     * when navigation leaves the chatbot page.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    /**
     * Holds the query parameters of the last login, logout, bind or guest scheme, or a built error
     * object. A null value at dismiss is reported as a user cancel.
     */
    private var closeParam: JSONObject? = null
    /**
     * Holds the object last passed to setAdditionalPostData.
     */
    private var additionalJsonData: JSONObject? = null

    /**
     * This block runs before any secondary constructor body, so the listener is registered before
     * url is assigned. The lambda reads url only when the dialog is shown, and the constructor has
     * finished by then. CookieSyncManager.createInstance has to run before the handlers call
     * CookieSyncManager.getInstance().sync().
     */
    init {
        setOnShowListener { loadUrlCI(url) }
        CookieSyncManager.createInstance(activity)
    }

    /**
     * This constructor uses the Theme_Black_NoTitleBar theme and no additional data.
     */
    internal constructor(
        activity: Activity,
        url: String,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(
        activity,
        shouldShow,
        android.R.style.Theme_Black_NoTitleBar,
        closeHandler
    ) {
        this.url = url
    }

    /**
     * Only this constructor sets isClear. The third loginHive factory uses it.
     */
    internal constructor(
        activity: Activity,
        url: String,
        shouldShow: Boolean,
        themeId: Int,
        isClear: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, themeId, closeHandler) {
        this.url = url
        this.isClear = isClear;
    }

    internal constructor(
        activity: Activity,
        url: String,
        shouldShow: Boolean,
        themeId: Int,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, themeId, closeHandler) {
        this.url = url
    }

    /**
     * Chains through a constructor that assigns this.url first, so the when below compares against
     * the stored URL.
     */
    internal constructor(
        activity: Activity,
        url: String,
        additionalInfo: String,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, url, shouldShow, closeHandler) {
        when (this.url) {
            UrlManager.CustomerCenter.inquiry -> {
                chatbotJsonString = additionalInfo
            }
        }
    }

    internal constructor(
        activity: Activity,
        url: String,
        additionalInfo: String,
        shouldShow: Boolean,
        themeId: Int,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, url, shouldShow, themeId, closeHandler) {
        when (this.url) {
            UrlManager.CustomerCenter.inquiry -> {
                chatbotJsonString = additionalInfo
            }
        }
    }

    /**
     * MYINQUIRY loads the customer-center inquiry URL. Every other type gets an empty URL, and
     * loadUrlCI posts to that empty URL unchanged.
     */
    internal constructor(
        activity: Activity,
        type: SocialHive.HiveDialogType,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(
        activity,
        shouldShow,
        android.R.style.Theme_Black_NoTitleBar,
        closeHandler
    ) {
        this.type = type
        when (type) {
            SocialHive.HiveDialogType.MYINQUIRY -> {
                this.url = UrlManager.CustomerCenter.inquiry
            }
            else -> {
                this.url = ""
            }
        }
    }

    /**
     * The order matters here. All the views must be found before updateNativeTopBar, which touches
     * the lateinit layout fields. The web view must be configured before show triggers loadUrlCI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Resource.getLayoutId(context, "social_dialog"))
        topLayout =
            findViewById(Resource.getViewId(context, "social_DialogTopBar")) as RelativeLayout
        bottomLayout =
            findViewById(Resource.getViewId(context, "social_DialogBottomWebview")) as RelativeLayout
        spinner = findViewById(Resource.getViewId(context, "social_HiveSpinner")) as ProgressBar
        webView = findViewById(Resource.getViewId(context, "social_HiveWebview")) as HiveWebView
        closeButton =
            findViewById(Resource.getViewId(context, "social_BackToGameArrow")) as ImageView
        closeButtonText =
            findViewById(Resource.getViewId(context, "social_BackToGame")) as TextView
        // Sizes the bar for the current display. DummyView repeats this call after each
        // configuration change.
        updateNativeTopBar()
        // Dialog has no configuration-change callback, so this view is added only for its
        // onConfigurationChanged hook.
        val dummyView = DummyView(context)
        addContentView(dummyView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
        // Captured at creation, before any chatbot page has forced portrait.
        originOrientation = activity.requestedOrientation
        // These are the pressed-state colours: translucent white for the label and translucent
        // black behind the arrow. Both animations run for 150 ms.
        val white = Color.argb(0x75, 0xFF, 0xFF, 0xFF)
        val black = Color.argb(0x75, 0x00, 0x00, 0x00)
        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, white, 150)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, black, 150)
        // The label and the arrow share one touch handler, so a press on either one highlights
        // both.
        closeButtonText.setOnTouchListener { v, event -> onCloseButtonTouch(event, 150) }
        // The arrow's event coordinates are relative to the arrow. Adding the gap between the two
        // left edges shifts x into the label's coordinate space, which onCloseButtonTouch measures
        // from. For example, with the label's left at 100 and the arrow's left at 300, x = 5 on
        // the arrow becomes 205. Only x is shifted, so y is treated as if measured from the
        // label's top.
        closeButton.setOnTouchListener { v, event ->
            event.setLocation(event.x + (closeButton.left - closeButtonText.left), event.y)
            onCloseButtonTouch(event, 150)
        }
        // SocialWebViewClient routes custom-scheme URLs to the handlers below.
        webView.webViewClient = SocialWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {}
        webView.setVerticalScrollbarOverlay(true)
        val settings = webView.settings
        // JavaScript is required because every handler reply is delivered as a "javascript:" URL
        // through loadUrl.
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = "UTF-8"
        settings.saveFormData = false

        // With LOAD_NO_CACHE, every page, including reloads after Repayment or a redirect, is
        // fetched from the network.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // The decor view starts GONE, so the dialog is invisible until showWebView runs.
        window?.let {
            it.attributes.windowAnimations = android.R.style.Animation_Dialog
            it.decorView.visibility = View.GONE
            // With ADJUST_RESIZE, the soft keyboard shrinks the window instead of covering the
            // page's input fields.
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        LoggerImpl.i("SocialDialog setTransparentUI() call")
        setTransparentUI()
    }

    /**
     * An alpha of 204 out of 255 leaves the two black bars about 80% opaque, so content behind the
     * transparent web view shows through. When isClear is false, the layout's own backgrounds are
     * kept.
     */
    private fun setTransparentUI() {
        // login page
        if(isClear) {
            LoggerImpl.i("SocialDialog, set alpha (login page)")
            topLayout.setBackgroundColor(Color.BLACK)
            topLayout.background.alpha = 204
            webView.setBackgroundColor(Color.TRANSPARENT)
            bottomLayout.setBackgroundColor(Color.BLACK)
            bottomLayout.background.alpha = 204
        } else {
            LoggerImpl.i("SocialDialog, set alpha (login page) isClear false")
        }
     }


    /**
     * The rectangle spans from the label's top-left to the arrow's bottom-right, so it covers both
     * views. The hit tests add rect.left and rect.top to the event coordinates, treating the event
     * as an offset from the label's corner. Example: with rect (100, 10, 400, 60), ACTION_UP at
     * (120, 20) tests (220, 30), which is inside, so a dismiss is scheduled. Actions other than
     * DOWN, MOVE and UP return false and start no animation.
     */
    private fun onCloseButtonTouch(event: MotionEvent, delay: Long): Boolean {
        val rect = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging out of the area reverses the highlight, and dragging back in re-applies
                // it, so the user can cancel by sliding off.
                if (rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            MotionEvent.ACTION_UP -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
                if (rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())) {
                    // The dismissal waits for delay ms so the reverse animation can play first. It
                    // is posted to the main looper because Dialog.dismiss touches the window.
                    Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, delay)

                }
            }
            else -> {
                return false
            }
        }

        return true
    }

    /**
     * Only logs the focus change.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        LoggerImpl.d("onWindowFocusChanged $hasFocus")
    }

    /**
     * Back steps one page back in the web history while there is one. Otherwise it dismisses,
     * which reports closeParam or a cancel. Returning true in both cases stops the key from
     * reaching the host activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBackOrForward(-1)) {
                webView.goBackOrForward(-1)
            } else {
                dismiss()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Builds the POST body and sends it with webView.postUrlCI. The work is queued with
     * webView.post so it runs on the view's thread after the view is attached. Both the
     * OnShowListener and the Repayment completion in handleLoginScheme call this method. Every
     * body carries the account vid, the vid type, default cookie data and the game language. The
     * keys added after that depend on the companion's loginWebViewType, the cloud flag, type and
     * chatbotJsonString.
     */
    private fun loadUrlCI(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        webView.post {
            val json = JSONObject()
            json.put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
            json.put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
            json.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            json.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

            // loginWebViewType is companion state set by the login factories. The guest-button
            // flag comes from SocialHiveImpl, which setAdditionalPostData updates, so that call
            // must happen before show.
            if (loginWebViewType != null && loginWebViewType == SocialHiveImpl.AuthLoginWebviewType.HIVE) {
                json.put("is_show_guest", SocialHiveImpl.getGuestLoginButton())
            }

            // In the PGS login flow, the stored player id and access token are sent along.
            if (loginWebViewType != null && loginWebViewType == SocialHiveImpl.AuthLoginWebviewType.PGS) {
                LoggerImpl.i("loadUrl, set pgs info (C2S AoP)")
                json.put("playerid", Property.INSTANCE.getValue(SocialKeys.PGS_PLAYERID))
                json.put("token", Property.INSTANCE.getValue(SocialKeys.PGS_ACCESS_TOKEN))
            }

            // The key is added only when the flag is true, so its absence means false.
            if (Configuration.isRunningInFacebookCloud) {
                LoggerImpl.i("loadUrl, set isFacebookCloudGaming value")
                json.put("is_facebook_cloud_gaming", Configuration.isRunningInFacebookCloud)
            }

            // This anchor exists only for the MYINQUIRY type constructor.
            if (type != null && type == SocialHive.HiveDialogType.MYINQUIRY) {
                json.put(HiveKeys.KEY_anchor, "INQUIRIES")
            }

            // param becomes a nested object when chatbotJsonString parses as JSON, and the raw
            // string otherwise. For example, {"a":1} is nested, while the plain text abc is kept
            // as the string "abc". The whole inquiry object is then stored as a serialized string,
            // not as a nested object.
            if (chatbotJsonString != null) {
                val inquiryData = JSONObject()

                inquiryData.put(HiveKeys.KEY_action, "click_chatbot")
                // an empty string or other text that is not JSON is passed as is
                if (chatbotJsonString!!.isEmpty()) {
                    inquiryData.put(HiveKeys.KEY_param, chatbotJsonString!!)
                } else {
                    inquiryData.put(HiveKeys.KEY_param, try { JSONObject(chatbotJsonString!!) } catch (e: JSONException) { chatbotJsonString!! })
                }
                json.put(HiveKeys.KEY_chatbot, inquiryData.toString())
            }

            // Receives the finished object before serialization, so whatever it appends ends up in
            // the posted body.
            UserEngagementEvent.appendQueryParameters(json)
            // Kotlin's toByteArray with no argument encodes as UTF-8, which matches the web view's
            // default text encoding set in onCreate.
            webView.postUrlCI(url, json.toString().toByteArray())
        }
    }

    /**
     * Used for redirects and for "javascript:" replies. Posting to the view's queue lets provider
     * callbacks and picture results call it from any thread while the WebView is only touched on
     * its own thread.
     */
    private fun loadUrl(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Posting to the main looper lets callers on any thread call show. The OnShowListener then
     * starts loadUrlCI.
     */
    override fun show() {
        Handler(Looper.getMainLooper()).post { internalShow() }
    }

    /**
     * When shouldShow is false, the window stays hidden here and onPageFinished reveals it
     * instead.
     */
    private fun internalShow() {
        super.show()
        if (shouldShow) {
            showWebView()
        }
    }

    /**
     * A one-way flag that is never reset. After the first dismiss, further dismiss calls return
     * immediately, and showWebView can no longer reveal the window, so a late onPageFinished
     * cannot re-show a closing dialog.
     */
    private var isDismissing: Boolean = false

    /**
     * Makes the hidden decor view visible unless a dismissal has begun.
     */
    private fun showWebView() {
        if (!isDismissing) {
            window?.decorView?.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the shared loginWebViewType and stops loading at once. The listener call and the real
     * dismissal are posted to the main looper together, listener first. The error_code in
     * closeParam picks the result: 0 gives SUCCESS/Success, 2300 gives SUCCESS/RefundUser, 1801
     * gives USER_OUT/AuthInvalidUser, and anything else gives UNKNOWN. A null closeParam is
     * reported as CANCELED with "User Cancel".
     */
    override fun dismiss() {
        if (isDismissing) return
        isDismissing = true
        loginWebViewType = null
        webView.stopLoading()
        LoggerImpl.d("runCloseCallback")
        Handler(Looper.getMainLooper()).post {
            if (closeHandler != null) {
                if (closeParam != null) {
                    // optInt also parses numeric strings, and every value taken from a scheme
                    // query is a string. So error_code=2300 in a login URL arrives as "2300" and
                    // reads as 2300. A missing key reads as -1 and falls to UNKNOWN. That also
                    // happens for a closeParam built only with checkRealName or needGuestLogin.
                    val code = (closeParam as JSONObject).optInt("error_code", -1)
                    when (code) {
                        0 -> {
                            closeHandler.onShowHiveDialogWithData(
                                ResultAPI(
                                    ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    ""
                                ), closeParam
                            )
                        }
                        2300 -> {
                            closeHandler.onShowHiveDialogWithData(
                                ResultAPI(
                                    ResultAPI.SUCCESS,
                                    ResultAPI.Code.RefundUser,
                                    ""
                                ), closeParam
                            )
                        }
                        1801 -> {
                            closeHandler.onShowHiveDialogWithData(
                                ResultAPI(
                                    ResultAPI.USER_OUT,
                                    ResultAPI.Code.AuthInvalidUser,
                                    ""
                                ), closeParam
                            )
                        }
                        else -> {
                            closeHandler.onShowHiveDialogWithData(
                                ResultAPI(
                                    ResultAPI.UNKNOWN,
                                    ResultAPI.Code.SocialResponseFailDismissDialog,
                                    ""
                                ), closeParam
                            )
                        }
                    }

                } else {
                    closeHandler.onShowHiveDialogWithData(
                        ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.SocialHIVESocialDialogClosed,
                            "User Cancel"
                        ), null
                    )

                }
            }
            // Runs after the listener within the same posted block, so the listener sees the
            // dialog still attached.
            internalDismiss()
        }
    }

    /**
     * Calls Dialog.dismiss directly, because the overridden dismiss above would return early once
     * isDismissing is set.
     */
    private fun internalDismiss() {
        super.dismiss()
    }

    /**
     * schemeEvent returns true for every "c2shub" URL, for links handleLinkDownload opens outside,
     * and for URLs handed to another app. It returns false for "about:" URLs, for http(s) links
     * handleLinkDownload declines, and whenever an exception is thrown.
     */
    inner class SocialWebViewClient : HiveWebViewClient() {
        override fun schemeEvent(
            view: WebView,
            schemeObj: Scheme
        ): Boolean {
            try {
                LoggerImpl.d("SocialWebViewClient shouldOverrideUrlLoading url=" + schemeObj.url.substringBefore('?'))
                val uri = Uri.parse(schemeObj.url)
                val scheme = uri.scheme
                val query = uri.encodedQuery
                LoggerImpl.d("HIVE_URI", "Scheme=$scheme")
                LoggerImpl.d("HIVE_URI", "Query=${uri.queryParameterNames}")
                val params = JSONObject()

                if (query != null && !query.isBlank()) {
                    // dropLastWhile removes the empty piece left by a trailing "&".
                    val urlParams = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()


                    for (urlParam in urlParams) {
                        // The limit of 2 keeps any further "=" inside the value.
                        val pair = urlParam.split("=".toRegex(), 2).toTypedArray()
                        if (pair.size == 2) {
                            params.put(Uri.decode(pair[0]), Uri.decode(pair[1]))
                        }

                    }
                }

                if (scheme != null) {
                    // The scheme string decides the route. Anything not listed falls through to
                    // the external ACTION_VIEW attempt below.
                    when (scheme) {
                        "c2shub" -> {
                            val host: String? = uri.host
                            val path: String = uri.path ?: ""

                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$path")

                            // A host or path not listed here is still swallowed by the return true
                            // after this when.
                            when (host) {
                                "launchapp" -> {
                                    handleLaunchAppScheme(params)
                                    return true
                                }
                                "sendsms" -> {
                                    handleSendSMSScheme(params)
                                    return true
                                }
                                "login" -> {
                                    handleLoginScheme(params)
                                    return true
                                }
                                "logout" -> {
                                    handleLogoutScheme(params)
                                    return true
                                }
                                "openbrowser" -> {
                                    handleOpenBrowserScheme(params)
                                    return true
                                }
                                "getpicture" -> {
                                    handleGetPictureScheme(params)
                                    return true
                                }
                                "social" -> {
                                    when (path) {
                                        "/is_authorized" -> {
                                            handleSocialIsAuthorizedScheme(params)
                                            return true
                                        }
                                        "/logout" -> {
                                            handleSocialLogoutScheme(params)
                                            return true
                                        }
                                        "/request_user_token" -> {
                                            handleSocialRequestUserTokenScheme(params)
                                            return true
                                        }
                                        "/request_user_profile" -> {
                                            handleSocialRequestUserProfileScheme(params)
                                            return true
                                        }
                                        "/request_friends" -> {
                                            handleSocialRequestFriendsScheme(params)
                                            return true
                                        }
                                    }
                                }
                                "callappsettings" -> {
                                    handleCallAppSetting()
                                    return true
                                }
                                "close" -> {
                                    handleCloseScheme(params)
                                    return true
                                }
                                "guest" -> {
                                    when (path) {
                                        "/request_login" -> {
                                            handleGuestRequestLoginScheme(params)
                                            return true
                                        }
                                        "/bind" -> {
                                            handleGuestBindScheme(params)
                                            return true
                                        }
                                        "/candidate_uid" -> {
                                            handleGuestAcquireUidScheme(params)
                                            return true
                                        }
                                    }
                                }
                            }
                            return true
                        }
                        "http", "https" -> {
                            val host: String? = uri.host
                            val path: String = uri.path ?: ""

                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$path")
                            return handleLinkDownload(schemeObj.url, path, params)
                        }
                        "about" -> {
                            return false
                        }
                    }
                }

                // Other schemes, and URLs with no scheme, are handed to whatever app handles
                // ACTION_VIEW. If none does, a toast appears.
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(browserIntent)
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                    showToast("Application does not exist.")
                }

            } catch (e: Exception) {
                return false
            }

            return true
        }

        /**
         * The chatbot page is forced into portrait. Leaving it restores originOrientation, but
         * only while portrait is still set, so an orientation another part of the app requested is
         * left alone. The comparison uses the URL without its query, so a chatbot URL appearing
         * inside a parameter does not match.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("SocialWebviewClient onPageStarted url=$url")
            spinner.visibility = View.VISIBLE

            if(getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                if (activity.requestedOrientation ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.requestedOrientation = originOrientation
                }
            }
        }

        /**
         * When shouldShow is false, this is the point where the hidden window first becomes
         * visible.
         */
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d("SocialWebviewClient onPageFinished url=$url")
            spinner.visibility = View.GONE
            if (!shouldShow) {
                showWebView()
            }
        }

        /**
         * When shouldShow is false, the window never appeared, so an error dismisses the dialog.
         * That reports a cancel unless a scheme already set closeParam.
         */
        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.d("SocialWebviewClient receivedErrorEvent error($errorCode):$description")
            showToast("Error : $description")
            if (!shouldShow) {
                dismiss()
            }
        }

        private fun getUrlWithoutParameters(url: String) : String {
            val uriPath = Uri.parse(url)
            val builder = Uri.Builder()
            builder.scheme(uriPath.scheme)
                    .encodedAuthority(uriPath.encodedAuthority)
                    .path(uriPath.path)

            return builder.build().toString()
        }
    }

    /**
     * Scales a size given at the reference scale (ratio96) to the current window. The window size
     * in dp is bucketed by width, with separate thresholds for landscape and portrait. The value
     * is divided by a factor between 1 and 2. Text sizes are returned as scaled units, and other
     * sizes are floored and converted from dp to pixels. Example: portrait, 360 dp wide, density
     * 3, ratio 68 gives 68 / 1.7778 = 38.25, floored to 38, which is 114 px.
     */
    private fun getTopBarSize(ratio96: Int, isText: Boolean): Int {
        val metrics = activity.resources.displayMetrics
        // isInMultiWindowMode exists from API 24 (N), so older devices always use
        // Android.getRealDisplaySize.
        val point = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode) {
            Android.getDisplaySize(activity)
        } else {
            Android.getRealDisplaySize(activity)
        }
        // Dividing pixels by density gives dp, which is what the bucket thresholds use.
        val width: Float = point.x / metrics.density
        val height: Float = point.y / metrics.density
        // Landscape is decided by width > height, but in both orientations only the width selects
        // the divisor.
        val baseDimension = if (width > height) {
            when {
                width >= 1024 -> {
                    (ratio96 / 1.0f)
                }
                width >= 768 -> {
                    (ratio96 / 1.25f)
                }
                width >= 736 -> {
                    (ratio96 / 1.30434782610f)
                }
                width >= 640 -> {
                    (ratio96 / 1.5f)
                }
                width >= 568 -> {
                    (ratio96 / 1.69014084510f)
                }
                else -> {
                    ratio96 / 2.0f
                }
            }
        } else {
            when {
                width >= 640 -> {
                    ratio96 / 1.0f
                }
                width >= 600 -> {
                    ratio96 / 1.06666666670f
                }
                width >= 480 -> {
                    ratio96 / 1.33333333330f
                }
                width >= 414 -> {
                    ratio96 / 1.54589371980f
                }
                width >= 360 -> {
                    ratio96 / 1.77777777780f
                }
                else -> {
                    ratio96 / 2.0f
                }
            }
        }
        val dimension = when {
            // Text sizes skip the dp conversion because TextView.setTextSize(float) treats its
            // argument as sp. For example, 28 at the 360 dp bucket gives 15.75, which rounds to
            // 16.
            isText -> {
                baseDimension
            }
            else -> {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    floor(baseDimension.toDouble()).toInt().toFloat(),
                    metrics
                )
            }
        }
        // Math.round on a Float returns an Int, so results are rounded to the nearest whole pixel
        // or sp.
        return Math.round(dimension)
    }

    inner class DummyView(context: Context) : View(context) {
        override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
            super.onConfigurationChanged(newConfig)
            LoggerImpl.d("DummyView onConfigurationChanged")
            // Re-sizes the bar when the display changes, for example on rotation or a multi-window
            // resize.
            updateNativeTopBar()
        }
    }

    /**
     * Reference sizes: bar height 68, arrow 16 by 26, arrow right margin 20, label right margin
     * 10, text 28. The existing LayoutParams objects are changed in place rather than replaced.
     */
    private fun updateNativeTopBar() {
        topLayout.layoutParams.height = getTopBarSize(68, false)
        var params = closeButton.layoutParams as RelativeLayout.LayoutParams
        params.width = getTopBarSize(16, false)
        params.height = getTopBarSize(26, false)
        params.rightMargin = getTopBarSize(20, false)
        params = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        params.rightMargin = getTopBarSize(10, false)
        closeButtonText.setTextSize(getTopBarSize(28, true).toFloat())
        topLayout.invalidate()
    }

    private fun handleLaunchAppScheme(params: JSONObject) {
        LoggerImpl.d("handleLaunchAppScheme params=$params")
        val appid = params.optString("appid", null)
        if (appid != null) {
            try {
                val launcherIntent = Intent(Intent.ACTION_VIEW)
                launcherIntent.data = Uri.parse(appid + "://")
                activity.startActivity(launcherIntent)
            } catch (e: ActivityNotFoundException) {
                val downloadurl = params.optString("downloadurl", null)
                if (downloadurl != null) {
                    try {
                        val downloadIntent = Intent(Intent.ACTION_VIEW)
                        downloadIntent.data = Uri.parse(downloadurl)
                        activity.startActivity(downloadIntent)
                    } catch (ex: ActivityNotFoundException) {
                        showToast("Application does not exist.")
                    }
                }
            }
        }
    }

    /**
     * Opens an SMS composer prefilled with body. A missing body gives an empty string.
     */
    private fun handleSendSMSScheme(params: JSONObject) {
        LoggerImpl.d("handleSendSMSScheme params=$params")
        val body = params.optString("body")

        try {
            val sendIntent = Intent(Intent.ACTION_SENDTO)
            sendIntent.data = Uri.parse("sms:")
            sendIntent.putExtra("sms_body", body)
            activity.startActivity(sendIntent)
        } catch (e: ActivityNotFoundException) {
            showToast("Application does not exist.")
        }

    }

    /**
     * The steps run in this order. closeParam is recorded, the server toast is shown, and the uid,
     * session key and peppermint are stored while the guest keys are cleared. AuthImpl is then
     * told about the login. A successful C2S login with error_code "2300" shows Repayment and then
     * reposts to the dialog's own url property, not the redirect local declared below. Otherwise
     * the method follows redirect_uri if there is one, runs the real-name check for three provider
     * names, or syncs cookies and dismisses.
     */
    private fun handleLoginScheme(params: JSONObject) {
        LoggerImpl.d("handleLoginScheme")
        closeParam = params
        checkServerToast(params)
        WebView.setWebContentsDebuggingEnabled(isDebuggableApp())
        // error_code is compared as a string here, with "0" when it is missing. dismiss later
        // reads the same value as an int.
        val error_code = params.optString("error_code", "0")
        val uid = params.optString("uid")
        val token = params.optString("sessionkey")
        val peppermint = params.optString("peppermint")
        Property.INSTANCE.setValue(SocialKeys.UID, uid)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, token)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        // Clearing the guest keys replaces any earlier guest session with this login.
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")
        AuthImpl.setPeppermintCurrentUid(uid)
        AuthImpl.setPeppermintCurrentSession(token)

        LoggerImpl.dL("SocialDialog handleLoginScheme, uid : $uid")
        // Only whether the secrets are present is logged, never their values.
        LoggerImpl.dL("SocialDialog handleLoginScheme, sessionToken : ${if (token.isNullOrEmpty()) "" else "***"}")
        LoggerImpl.dL("SocialDialog handleLoginScheme, peppermint : ${if (peppermint.isNullOrEmpty()) "" else "***"}")

        val c2SModuleLogin =
            AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), token)
        if (c2SModuleLogin && error_code == "2300") {
            Repayment(HiveActivity.getRecentActivity()).show { loadUrlCI(url) }
        } else {
            // optString returns "" for a missing key, and this run block turns that into null, so
            // a missing or empty redirect_uri goes to the else branch.
            val redirect_uri: String? = params.optString("redirect_uri").run {
                if (length > 0) this else null
            }
            if (redirect_uri != null) {
                val url = UrlManager.SocialWeb.server + "/" + redirect_uri
                LoggerImpl.d("SOCIAL_URL_TEST", url)
                loadUrl(url)
            } else {
                // The service name of the provider from
                // SocialV4ProviderAdapter.getAddedChinaProvider, or "" when there is none.
                val providerName = SocialV4ProviderAdapter.getAddedChinaProvider()?.serviceName ?: ""
                when (providerName) {
                    "huawei", "oppo", "vivo" -> {
                        // checkRealName is set to 0 before the check, so failure paths that
                        // dismiss still report 0. Success overwrites it with 1.
                        closeParam?.put("checkRealName", 0)
                        handleSocialRequestCheckRealNameScheme(params)
                    }
                    else -> {
                        CookieSyncManager.getInstance().sync()
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * Clears the uid, the session key, the peppermint and the PGS player id, and disconnects every
     * provider. closeParam is this scheme's query, so dismiss maps its error_code, and a missing
     * code gives UNKNOWN.
     */
    private fun handleLogoutScheme(params: JSONObject) {
        LoggerImpl.d("handleLogoutScheme [$params]")
        closeParam = params
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")
        SocialV4ProviderAdapter.allDisconnect()
        dismiss()
    }

    /**
     * Leaves closeParam as it is, so the result depends on whichever earlier scheme set it, and is
     * a cancel if none did.
     */
    private fun handleCloseScheme(params: JSONObject) {
        LoggerImpl.d("handleCloseScheme params=$params")
        dismiss()
    }

    /**
     * Hands the url parameter to an external app and shows a toast if none can handle it.
     */
    private fun handleOpenBrowserScheme(params: JSONObject) {
        LoggerImpl.d("handleOpenBrowserScheme params=$params")
        val url = params.optString("url", null)
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(url)
            activity.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            showToast("Browser does not exist.")
        }
    }

    /**
     * Defaults: gallery, 500 for maxLongSize, JPEG and quality 100. A type other than "camera" or
     * "gallery" does nothing. A successful picture is returned as a base64 string through
     * window['native'].getPictureCallback. Failures are only logged, so the page gets no callback.
     */
    private fun handleGetPictureScheme(params: JSONObject) {
        LoggerImpl.d("handleGetPictureScheme [$params]")
        val type = params.optString("type", "gallery")
        val maxLongSize = params.optInt("maxLongSize", 500)
        val outputFileType = params.optString("outputFileType", "JPEG")
        val quality = params.optInt("quality", 100)

        if (type == "camera") {
            HivePicture.getPictureFromCamera(
                maxLongSize,
                outputFileType,
                quality,
                object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        val isData = !base64encodeString.isNullOrBlank()
                        if(result.isSuccess && isData) {
                            loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString}')")
                        } else {
                            LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                        }
                    }
                })
        } else if (type == "gallery") {
            HivePicture.getPictureFromGallery(
                maxLongSize,
                outputFileType,
                quality,
                object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        val isData = !base64encodeString.isNullOrBlank()
                        if(result.isSuccess && isData) {
                            loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString}')")
                        } else {
                            LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                        }
                    }
                })
        }
    }

    private fun handleLinkDownload(url: String, path: String?, params: JSONObject): Boolean {
        checkApplicationInstalled("")
        val keyword = "link/download?url="
        var downloadIndex = url.indexOf(keyword)
        if (downloadIndex != -1) {
            downloadIndex += keyword.length
            val downloadURL = url.substring(downloadIndex)
            val isHiveApp1 = downloadURL.contains("m.publisher.example/r?c=")
            val isHiveApp2 = downloadURL.contains("m.platform.example/link/s")
            val isHiveApp3 = downloadURL.contains("m.publisher.example/b?")
            if (!isHiveApp1 && !isHiveApp2 && !isHiveApp3) {
                LoggerImpl.d("handleLinkDownload shouldOverrideUrlLoading downloadURL=$downloadURL")
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(downloadURL)
                    activity.startActivity(browserIntent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    showToast("URL does not exist.")
                }
            }
        }

        val playStoreIndex = url.indexOf("play.google.com/store/apps")
        val apkIndex = url.indexOf(".apk")
        if (playStoreIndex != -1 || apkIndex != -1) {
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                activity.startActivity(browserIntent)
                return true
            } catch (e: ActivityNotFoundException) {
                showToast("GooglePlay does not exist.")
            }
        }

        return false
    }

    /**
     * Opens this app's details screen in system settings as a new task. startActivityCatching is
     * given an empty lambda.
     */
    private fun handleCallAppSetting() {
        val uri = Uri.parse("package:" + activity.packageName)
        val intent = if (uri.toString().isNullOrBlank()) {
            Intent(Settings.ACTION_SETTINGS)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivityCatching(intent) { }
    }


    /**
     * Only two service names are passed to a provider, and the result is posted to
     * window['native'].socialIsAuthorizedResult. Any other name gets an error object with
     * error_code -101. If the provider type or instance is null, the page receives no reply. The
     * other social handlers below follow the same pattern.
     */
    private fun handleSocialIsAuthorizedScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialIsAuthorizedScheme [$params]")

        var service = params.optString("service")

        when (service) {
            "facebook", "googleplus" -> {
                val type = getSocialV4ProviderType(service)
                type?.let { type ->
                    SocialV4ProviderAdapter.getInstance(type)?.let {
                        it.handleSocialIsAuthorizedScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($jsonObject))")
                            }
                        })
                    }
                }
            }
            else -> {
                // Example reply for service "x":
                // {"service":"x","type":"social/is_authorized","error_code":-101}. It is inserted
                // into the script text and evaluated as an object.
                val d = JSONObject()
                try {
                    d.put("service", service)
                    d.put("type", "social/is_authorized")
                    d.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($d))")
            }
        }
    }

    /**
     * Four service names reach a provider. All others get -101 through socialLogoutResultCallback.
     */
    private fun handleSocialLogoutScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialLogoutScheme [$params]")
        var service = params.optString("service")

        when (service) {
            "qq",
            "facebook",
            "huawei",
            "googleplus" -> {
                val type = getSocialV4ProviderType(service)
                type?.let { type ->
                    SocialV4ProviderAdapter.getInstance(type)?.let {
                        it.handleSocialLogoutScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($jsonObject))")
                            }
                        })
                    }
                }
            }
            else -> {
                val d = JSONObject()
                try {
                    d.put("service", service)
                    d.put("type", "social/logout")
                    d.put("error_code", -101)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($d))")
            }
        }
    }

    /**
     * Three groups of service names are handled. The first replies with the provider's result as
     * it is. The second enriches a successful result before replying. The pgs name first checks
     * Google Play Services. All replies go to window['native'].putSocialUserToken. Unknown names,
     * or a missing Play Services, get -101.
     */
    private fun handleSocialRequestUserTokenScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialRequestUserTokenScheme [$params]")
        var service = params.optString("service")

        when (service) {
            "qq",
            "facebook",
            "huawei" -> {
                val providerType = getSocialV4ProviderType(service) ?: return
                val provider = SocialV4ProviderAdapter.getInstance(providerType) ?: return
                provider.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        loadUrl("javascript:window['native'].putSocialUserToken(eval($jsonObject))")
                    }
                })
            }
            "xiaomi",
            "oppo",
            "vivo" -> {
                val providerType = getSocialV4ProviderType(service) ?: return
                val provider = SocialV4ProviderAdapter.getInstance(providerType) ?: return
                provider.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        // has() is checked first because optInt returns 0 for a missing key, which
                        // would otherwise count as success.
                        if (jsonObject.has("error_code") && (jsonObject.optInt("error_code") == 0)) {
                            try{
                                jsonObject.put("did", Property.INSTANCE.getValue(AuthKeys.DID, ""))
                                jsonObject.put("appid", Configuration.getAppId())
                                jsonObject.put("peppermint_version", Android.appVersion)
                            }catch(e: Exception) {
                                LoggerImpl.w("handleSocialRequestUserTokenScheme exception: ${e.message}")
                            }
                        }
                        loadUrl("javascript:window['native'].putSocialUserToken(eval($jsonObject))")
                    }
                })
            }
            "googlepgs" -> {
                if (!Android.isGooglePlayServicesAvailable(activity, true, Configuration.getMinGooglePlayServices())) {
                    val d = JSONObject()
                    try {
                        d.put("service", service)
                        d.put("type", "social/request_user_token")
                        d.put("error_code", -101)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    loadUrl("javascript:window['native'].putSocialUserToken(eval($d))")
                } else {
                    val providerType = getSocialV4ProviderType(service) ?: return
                    val provider = SocialV4ProviderAdapter.getInstance(providerType) ?: return
                    provider.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            loadUrl("javascript:window['native'].putSocialUserToken(eval($jsonObject))")
                        }
                    })
                }
            }
            else -> {
                val d = JSONObject()
                try {
                    d.put("service", service)
                    d.put("type", "social/request_user_token")
                    d.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].putSocialUserToken(eval($d))")
            }
        }
    }

    /**
     * The googleplus path needs Google Play Services before asking the provider. facebook asks
     * directly, and unknown names get -101. Replies go to putSocialUserData.
     */
    private fun handleSocialRequestUserProfileScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialRequestUserProfileScheme [$params]")
        var service = params.optString("service")

        when (service) {
            "googleplus" -> {
                // Google Play Services availability check
                if (!Android.isGooglePlayServicesAvailable(activity, true, Configuration.getMinGooglePlayServices())) {
                    val d = JSONObject()
                    try {
                        d.put("service", service)
                        d.put("type", "social/request_user_profile")
                        d.put("error_code", -101)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    loadUrl("javascript:window['native'].putSocialUserData(eval($d))")
                } else {
                    val providerType = getSocialV4ProviderType(service) ?: return
                    SocialV4ProviderAdapter.getInstance(providerType)?.let {
                        it.handleSocialRequestUserProfileScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                loadUrl("javascript:window['native'].putSocialUserData(eval($jsonObject))")
                            }
                        })
                    }
                }
            }
            "facebook" -> {
                val providerType = getSocialV4ProviderType(service) ?: return
                SocialV4ProviderAdapter.getInstance(providerType)?.let {
                    it.handleSocialRequestUserProfileScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            loadUrl("javascript:window['native'].putSocialUserData(eval($jsonObject))")
                        }
                    })
                }
            }
            else -> {
                val d = JSONObject()
                try {
                    d.put("service", service)
                    d.put("type", "social/request_user_profile")
                    d.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].putSocialUserData(eval($d))")
            }
        }
    }

    /**
     * Two service names reach a provider. Others get -101. Replies go to putSocialFriendList.
     */
    private fun handleSocialRequestFriendsScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialRequestFriendsScheme [$params]")
        val service = params.optString("service")

        when (service) {
            "facebook", "googleplus" -> {
                val type = getSocialV4ProviderType(service) ?: return
                SocialV4ProviderAdapter.getInstance(type)?.let {
                    it.handleSocialRequestFriendsScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            loadUrl("javascript:window['native'].putSocialFriendList(eval($jsonObject))")
                        }
                    })
                }
            }
            else -> {
                val d = JSONObject()
                try {
                    d.put("service", service)
                    d.put("type", "social/request_friends")
                    d.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].putSocialFriendList(eval($d))")
            }
        }
    }

    /**
     * Records closeParam, then either loads the redirect or syncs cookies and dismisses. Here
     * optString with a null default means a present but empty redirect_uri still loads the server
     * root followed by "/".
     */
    private fun handleGuestAcquireUidScheme(params: JSONObject) {
        LoggerImpl.d("handleGuestAcquireUidScheme [$params]")
        closeParam = params
        WebView.setWebContentsDebuggingEnabled(isDebuggableApp())
        val redirect_uri: String? = params.optString("redirect_uri", null)
        if (redirect_uri != null) {
            val url = UrlManager.SocialWeb.server + "/" + redirect_uri
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            loadUrl(url)
        } else {
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * Session values are stored only when uid, did and sessionkey are all present. Otherwise the
     * dialog dismisses with closeParam set to these params. The completion order mirrors
     * handleLoginScheme: a successful C2S login with error_code "2300" shows Repayment before
     * syncing cookies and dismissing.
     */
    private fun handleGuestBindScheme(params: JSONObject) {
        LoggerImpl.d("handleGuestBindScheme")
        closeParam = params
        WebView.setWebContentsDebuggingEnabled(isDebuggableApp())
        val error_code = params.optString("error_code", "0")

        if( params.has("uid")
                && params.has("did")
                && params.has("sessionkey")) {
            val uid = params.optString("uid")
            val did = params.optString("did")
            val token = params.optString("sessionkey")
            val peppermint = params.optString("peppermint")
            Property.INSTANCE.setValue(SocialKeys.UID, uid)
            Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, token)
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
            Property.INSTANCE.setValue(SocialKeys.DID, did)

            AuthImpl.setPeppermintCurrentUid(uid)
            AuthImpl.setPeppermintCurrentSession(token)
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

            val c2SModuleLogin = AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), token)
            if(c2SModuleLogin && error_code == "2300") {
                Repayment(HiveActivity.getRecentActivity()).show {
                    CookieSyncManager.getInstance().sync()
                    dismiss()
                }
            } else {
                CookieSyncManager.getInstance().sync()
                dismiss()
            }
        } else {
            dismiss()
        }
    }

    /**
     * Adds needGuestLogin to the scheme's params and dismisses. Because no error_code is normally
     * present, dismiss reports UNKNOWN with that flag in the data. A null params leaves closeParam
     * null, which reports a cancel.
     */
    private fun handleGuestRequestLoginScheme(params: JSONObject?) {
        LoggerImpl.d("handleGuestRequestLoginScheme [$params]")
        closeParam = params
        closeParam?.put("needGuestLogin", true)
        dismiss()
    }

    /**
     * With no provider, closeParam becomes an error object with code 2003, so dismiss reports
     * UNKNOWN. An empty result dismisses. error_code 0 sets checkRealName to 1 and dismisses. A
     * missing error_code makes getInt throw, which is caught and dismisses.
     */
    internal fun handleSocialRequestCheckRealNameScheme(optionJsonData: JSONObject) {
        LoggerImpl.d("handleSocialRequestCheckRealNameScheme [$optionJsonData]")

        val provider = SocialV4ProviderAdapter.getAddedChinaProvider()

        if (provider != null) {
            provider.handleSocialRequestCheckRealName(optionJsonData, object : SocialV4ProviderAdapter.SocialSchemeListener {
                override fun onResult(jsonObject: JSONObject) {
                    if (jsonObject.length() == 0) {
                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is empty")
                        dismiss()
                        return
                    }
                    LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is exist")

                    try {
                        val status = jsonObject.getInt("error_code")
                        if (status == 0) {
                            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, success")

                            if( closeParam == null ) closeParam = JSONObject()
                            closeParam?.put("checkRealName", 1)
                            dismiss()
                        } else {
                            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed")

                            // For this one service name, VivoRealNameStatus 4 or 5 ends the flow
                            // with that status in closeParam, without a retry.
                            if (provider.serviceName == "vivo") {
                                val vivoRealNameStatus = jsonObject.optInt("VivoRealNameStatus")
                                if (vivoRealNameStatus == 4 || vivoRealNameStatus == 5) {
                                    LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed special case with vivo")

                                    if( closeParam == null ) closeParam = JSONObject()
                                    closeParam?.put("vivoStatusCode", vivoRealNameStatus)
                                    dismiss()
                                    return
                                }
                            }

                            // Any other failure opens a HiveUiActivity that finishes at once and
                            // re-runs this check with the same options. The check repeats through
                            // new activities until it succeeds, hits the special status, or
                            // throws, and this method has no retry limit.
                            HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
                                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                    activity.finish()
                                    handleSocialRequestCheckRealNameScheme(optionJsonData)
                                }
                            })
                        }
                    } catch (error: Exception) {
                        LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception: ${error.message}")
                        dismiss()
                    }
                }
            })
        } else {
            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, provider is null")

            val errorObj = JSONObject()
            var errorMessage = "ChinaMarket Check RealName Failed.(socialPlugin error)"
            try {
                errorObj.put("error_code", 2003)
                errorObj.put("error_msg", errorMessage)
                errorObj.put("type", "auth")
            } catch (error: Exception) {
                LoggerImpl.w("handleSocialRequestCheckRealNameScheme, " + "exception(provider is null): ${error.message}")
            }

            closeParam = errorObj
            dismiss()
        }
    }

    /**
     * The result feeds WebView.setWebContentsDebuggingEnabled, a static switch that applies to
     * every WebView in the process.
     */
    private fun isDebuggableApp(): Boolean {
        return (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Returns false when the package has no launch intent. Otherwise it returns whether any
     * activity matches that intent.
     */
    private fun checkApplicationInstalled(packageName: String): Boolean {
        val pm: PackageManager = activity.packageManager
        val i = pm.getLaunchIntentForPackage(packageName)
        i ?: return false
        val res = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
        return res.size > 0
    }

    /**
     * Shows the server's "servertoast" text. A missing key gives null, and showToast ignores it.
     */
    private fun checkServerToast(params: JSONObject) {
        showToast(params.optString("servertoast", null))
    }

    /**
     * Null or blank messages are ignored. runOnUiThread lets provider callbacks on other threads
     * call this method.
     */
    private fun showToast(msg: String?) {
        if( !msg.isNullOrBlank() ) {
            activity.runOnUiThread {
                val toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    /**
     * Both "googleplus" and "googlepgs" map to GOOGLE. Unknown names return null, and callers then
     * send no reply.
     */
    private fun getSocialV4ProviderType(serviceName: String): SocialV4.ProviderType? {
        return when (serviceName) {
            "googleplus" -> SocialV4.ProviderType.GOOGLE
            "huawei" -> SocialV4.ProviderType.HUAWEI
            "xiaomi" -> SocialV4.ProviderType.XIAOMI
            "qq" -> SocialV4.ProviderType.QQ
            "oppo" -> SocialV4.ProviderType.OPPO
            "vivo" -> SocialV4.ProviderType.VIVO
            "facebook" -> SocialV4.ProviderType.FACEBOOK
            "googlepgs" -> SocialV4.ProviderType.GOOGLE
            else -> null
        }
    }

    /**
     * optBoolean returns false for a missing key, so the guest button is shown only when
     * showGuestLogin is true. The flag is stored in SocialHiveImpl and read by loadUrlCI for HIVE
     * logins, so it must be set before show.
     */
    fun setAdditionalPostData(jsonData: JSONObject) {
        additionalJsonData = jsonData

        try {
            val isGuestLogin = jsonData.optBoolean("showGuestLogin")
            SocialHiveImpl.setGuestLoginButton(isGuestLogin)
        }catch(e: Exception) {
            LoggerImpl.w("setAdditionalPostData, exception : ${e.message}")
        }
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 583286
        private const val NATIVE_BAR = 1109826
        private const val CLOSE_BUTTON = 1108829
        /**
         * Shared by all instances, so the most recent factory call wins. Any instance's dismiss
         * clears it. logoutHive and the constructors never set it, so they keep whatever value was
         * last set.
         */
        private var loginWebViewType : SocialHiveImpl.AuthLoginWebviewType? = null

        /**
         * Every login and logout factory passes shouldShow false, so the window stays hidden until
         * the first page loads.
         */
        fun loginHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.login
            loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.HIVE
            LoggerImpl.i("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, listener)
        }

        fun loginHive(activity: Activity, themeId: Int, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.login
            loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.HIVE
            LoggerImpl.i("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, themeId, listener)
        }

        /**
         * isClear has a default but comes before listener, so callers must name listener or pass
         * every argument.
         */
        fun loginHive(activity: Activity, themeId: Int, isClear : Boolean = false, listener: SocialHive.ShowHiveDialogDataListener)
        : SocialDialog {
            val url = UrlManager.SocialWeb.login
            loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.HIVE
            LoggerImpl.i("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, themeId, isClear, listener)
        }

        /**
         * Marks the flow as PGS, so loadUrlCI adds the stored player id and token.
         */
        fun loginPGS(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.loginByPGS
            loginWebViewType = SocialHiveImpl.AuthLoginWebviewType.PGS
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, listener)
        }

        /**
         * The logout page's own schemes, such as logout or close, decide what dismiss reports.
         */
        fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.logout
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, listener)
        }
    }

}
