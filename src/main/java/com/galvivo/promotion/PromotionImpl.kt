package com.galvivo.promotion

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.ui.promotion.news.PreloadListener
import com.google.android.play.core.review.ReviewManagerFactory
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.failure
import com.prilerex.hiveprotocol.promotionv2.PromotionResponse
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import com.galvivo.ui.promotion.news.BannerList as NewsBannerList
import com.galvivo.ui.promotion.news.Navigation as NewsNavigation

/**
 * Joins the promotion server calls to the SDK: each call sends its PromotionNetwork request and hands the reply on
 * on the main thread, where the screens that show it run.
 */
internal object PromotionImpl {
    private val main get() = Handler(Looper.getMainLooper())

    private fun <T> onMain(callback: (T) -> Unit): (T) -> Unit = { main.post { callback(it) } }
    private fun <T, U> onMain(callback: (T, U) -> Unit): (T, U) -> Unit = { t, u -> main.post { callback(t, u) } }

    /**
     * EVENT shows the webviews of the type full screen, one after another; NEWS and NOTICE open the news screen (on
     * its notice tab for NOTICE). The listener hears one result, once the last view is closed or when none could open.
     */
    fun showPromotion(type: Promotion.PromotionWebviewType, isForced: Boolean, listener: Promotion.PromotionViewListener?) {
        val done = { result: ResultAPI -> listener?.onPromotionView(result); Unit }
        if (type != Promotion.PromotionWebviewType.EVENT) return showNews(type, isForced, done)
        init(type, isForced) { result, webviews -> if (webviews == null) done(result) else showFullscreens(webviews, done) }
    }

    /**
     * The webviews of a type (null when the request failed) with the request's result. The time each one was
     * requested is kept for the badge request.
     */
    private fun init(type: Promotion.PromotionWebviewType, forced: Boolean, callback: (ResultAPI, ArrayList<PromotionNetwork.WebViewInfo>?) -> Unit) =
        PromotionNetwork.init(null, type, forced) { init, _, webviews ->
            main.post {
                webviews?.forEach {
                    PromotionBadgeManager.timeContentsRequested.put(it.contentKey,
                        JSONObject().put("type_webview", it.typeWebView).put("time", System.currentTimeMillis() / 1000))
                }
                callback(init.response.toResult("init"), webviews)
            }
        }

    private fun showFullscreens(webviews: List<PromotionNetwork.WebViewInfo>, done: (ResultAPI) -> Unit) {
        val webview = webviews.firstOrNull() ?: return done(ResultAPI())
        showFullscreen(webview) { showFullscreens(webviews.drop(1), done) }
    }

    /** Asks the server where the game's review goes; ShowNativeReview opens it. */
    fun showReview() = PromotionNetwork.review(onMain(ShowNativeReview))

    fun showGooglePlayInAppReview() {
        val activity = HiveActivity.recentActivity
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) manager.launchReviewFlow(activity, task.result)
            else LoggerImpl.w(Promotion.TAG, "[PromotionImpl] in-app review: ${task.exception}")
        }
    }

    /**
     * The SDK's own review popup on the recent activity: the reply's buttons in order (positive, neutral,
     * negative), each named by its type's string. A tap logs the button's type; a button with a link opens it.
     */
    fun internalShowReview(review: Review) {
        val activity = HiveActivity.recentActivity
        val dialog = AlertDialog.Builder(activity)
            .setTitle(Resource.getString("hive_promotion_review_title"))
            .setMessage(Resource.getString("hive_promotion_review_message"))
            .create()
        val slots = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
        review.response.buttons.zip(slots) { button, slot ->
            dialog.setButton(slot, Resource.getString("hive_promotion_review_button_${button.type}")) { _, _ ->
                PromotionNetwork.reviewClick(button.type) {
                    if (it.response.isFailure) LoggerImpl.w(Promotion.TAG, "[PromotionImpl] reviewClick: ${it.response.result.message}")
                }
                button.link?.let { activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }
        }
        dialog.show()
    }

    /**
     * Opens a webview promotion full screen in the SDK's activity, its page posted the promotion base data, and logs
     * the opening. The banner's interwork link, when the page opens it, is logged as a click, handed to the app that
     * takes it and closes the view. onClosed runs once the view is closed.
     */
    fun showFullscreen(webview: PromotionNetwork.WebViewInfo, onClosed: () -> Unit) {
        val transparent = Scheme(Uri.parse(webview.url)).parameter["hive_transparent"] == "true"
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent().putExtra(HiveUiActivity.EXTRA_CLEAR_BACKGROUND, transparent), object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val view = PromotionViewFullscreen(activity, PromotionView.WebViewInfo(webview.originJson), "")
                view.mPostdata = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }.toString()
                view.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                    override fun onClose() = activity.finish()
                    override fun onForce(type: String, pid: Int) = activity.finish()
                })
                view.schemeEventFunc = { scheme ->
                    (scheme.url == webview.bannerDetail?.interworkUrl).also {
                        if (!it) return@also
                        newsLogClick(webview)
                        activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)))
                        activity.finish()
                    }
                }
                activity.setContentView(view)
                view.show()
                if (savedInstanceState == null) newsLogOpen(webview)
            }

            override fun onDestroy(activity: Activity) {
                if (!(activity as HiveUiActivity).isRecreate) onClosed()
            }
        })
    }

    /** Opens the invitation share dialog over the game, in the SDK's activity, which closes with the dialog. */
    fun showUAShare(invitation: Promotion.AppInvitationData, listener: Promotion.PromotionShareListener?) =
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent().putExtra(HiveUiActivity.EXTRA_CLEAR_BACKGROUND, true), object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) =
                PromotionUAShareDialog(activity, invitation.inviteMessage, invitation.inviteLink, true, listener).show()
        })

    /**
     * The SDK's more-games popup on the recent activity: the player's other games, a tap opening the game's store
     * page; the tapped game, or close, is logged. The listener hears once it is closed, or why it could not open.
     */
    fun showMoreGames(listener: Promotion.PromotionViewListener?) = PromotionNetwork.moreGames(onMain { reply ->
        if (reply.response.isFailure) return@onMain listener?.onPromotionView(reply.response.toResult("moreGames")) ?: Unit
        val activity = HiveActivity.recentActivity
        val games = reply.response.games
        AlertDialog.Builder(activity)
            .setTitle(Resource.getString("hive_promotion_moregames_title"))
            .setItems(games.map { it.title }.toTypedArray()) { _, which ->
                moreGamesClick(games[which].appid)
                activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(games[which].link)))
            }
            .setNegativeButton(Resource.getString("hive_promotion_moregames_close")) { _, _ -> moreGamesClick("close") }
            .setOnDismissListener { listener?.onPromotionView(ResultAPI()) }
            .show()
    })

    private fun moreGamesClick(userSelected: String) = PromotionNetwork.moreGamesClick(userSelected) { logFailure("moreGamesClick", it.response) }

    fun videoEnd(pid: Int) = PromotionNetwork.videoEnd(pid) { logFailure("videoEnd", it.response) }

    fun videoClose(pid: Int, type: String, errorMessage: String, runtime: Int) =
        PromotionNetwork.videoClose(pid, type, errorMessage, runtime) { logFailure("videoClose", it.response) }

    fun getAppInvitationData(listener: Promotion.AppInvitationDataListener) = PromotionNetwork.uaUser(onMain { reply, data ->
        listener.onAppInvitationData(reply.response.toResult("getAppInvitationData"), data.takeIf { reply.response.isSuccess })
    })

    fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener) = PromotionNetwork.uaSenderInfo(onMain { reply, info ->
        listener.onAppInvitationSenderInfo(reply.response.toResult("getAppInvitationSenderInfo"), info.takeIf { reply.response.isSuccess })
    })

    private fun newsLogOpen(webviewInfo: PromotionNetwork.WebViewInfo) =
        PromotionNetwork.newsLogOpenAPI(webviewInfo) { logFailure("newsLogOpen", it.response) }

    private fun newsLogClick(webviewInfo: PromotionNetwork.WebViewInfo) =
        PromotionNetwork.newsLogClickAPI(webviewInfo) { logFailure("newsLogClick", it.response) }

    /** Install attribution, with the device id of the account's sign-in version (v1, else v4). */
    fun cpi() = PromotionNetwork.cpi(HiveLifecycle.account.vidType.orEmpty()) { logFailure("cpi", it.response) }

    fun navigation(callback: (Navigation) -> Unit) = PromotionNetwork.navigation(onMain(callback))

    fun bannerList(campaignType: String, bannerType: String, callback: (BannerList) -> Unit) =
        PromotionNetwork.bannerList(campaignType, bannerType, onMain(callback))

    fun getBannerInfo(typeCamp: String, typeBanner: String, listener: Promotion.BannerInfoListener) = PromotionNetwork.banner(typeCamp, typeBanner, onMain { reply, banners ->
        listener.onBannerInfo(reply.response.toResult("getBannerInfo"), banners.takeIf { reply.response.isSuccess })
    })

    /** The result of a call the server answered: success, or a failure telling whether the server refused it or was not reached. */
    private fun PromotionResponse.toResult(apiName: String) = if (isSuccess) ResultAPI()
        else failure(apiName, ResultAPI.Code.PromotionServerResponseError, "$resultCode $resultMsg", ResultAPI.Code.PromotionNetworkError)

    /** For a log request, whose answer nobody waits for. */
    private fun logFailure(apiName: String, response: PromotionResponse) {
        if (response.isFailure) LoggerImpl.w(Promotion.TAG, "[PromotionImpl] ${response.toResult(apiName).message}")
    }

    /**
     * Opens the news screen: its tabs from the navigation reply, each native banner menu's banners from its banner
     * list, once their images are downloaded. Unless forced, a type the player chose not to see again today stays
     * closed. done hears one result: when the screen closes, or why it could not open.
     */
    private fun showNews(type: Promotion.PromotionWebviewType, isForced: Boolean, done: (ResultAPI) -> Unit) {
        if (!isForced && NewsForce.getSavedForceTime(type.value) == NewsForce.today()) return done(ResultAPI())
        navigation { reply ->
            if (reply.response.isFailure) return@navigation done(reply.response.toResult("navigation"))
            NewsV2Activity.setOnButtonClickedListener(object : NewsV2Activity.ButtonClickedListener {
                override fun onClose() = done(ResultAPI())
                override fun onBanner(banner: NewsBannerList.Banner) =
                    PromotionNetwork.newsLogClickAPI(banner.pid) { logFailure("newsLogClick", it.response) }
            })
            NewsV2Activity.setOnForceListener(NewsForce)
            NewsV2Activity.setOnMenuListener(NewsMenuTimes)
            NewsV2Activity.schemeEventFunc = ::newsScheme
            val activity = HiveActivity.recentActivity
            val menus = reply.response.menus
            NewsV2Activity.navigation = NewsNavigation(menus, reply.response.giftBoxIconUrl)
            NewsV2Activity.basePostData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
            NewsV2Activity.bannerLists.clear()
            val data = NewsV2Activity.Data(isForced, type.value, null, Util.isPortrait(activity))
            val open = {
                NewsV2Activity.giftPidList = NewsV2Activity.bannerLists.values.flatMap { it.bannerList }.filter { it.badge?.type == "gift" }.mapTo(ArrayList()) { it.pid }
                preloadBanners(activity) { activity.startActivity(Intent(activity, NewsV2Activity::class.java).putExtra("data", data)) }
            }
            val bannerMenus = menus.filter { it.contents?.area == "native" && it.contents?.accept == "banner" }
            var left = bannerMenus.size
            if (left == 0) open()
            for (bannerMenu in bannerMenus) {
                bannerList(bannerMenu.promotionType, bannerMenu.bannerType) {
                    if (it.response.isSuccess) NewsV2Activity.bannerLists[bannerMenu.id] = NewsBannerList(it.response.json)
                    if (--left == 0) open()
                }
            }
        }
    }

    /**
     * The news pages' links to the SDK, hivepromotion://host?query: addview (type frame, fullscreen or external, url,
     * back_button y or n) opens a page over the screen, offerwall shows the offerwall tab, close closes the screen.
     */
    private fun newsScheme(scheme: Scheme): Boolean {
        val activity = NewsV2Activity.instance
        if (scheme.scheme != NEWS_SCHEME || activity == null) return false
        when (scheme.host) {
            "addview" -> activity.addView(scheme)
            "offerwall" -> activity.showOfferwall()
            "close" -> activity.finish()
            else -> return false
        }
        return true
    }

    private const val NEWS_SCHEME = "hivepromotion"

    /** "Don't show again today": the day the player chose it, by type, kept in Property. */
    private object NewsForce : NewsV2Activity.ForceListener {
        fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        override fun onClickedForceButton(key: String) { Property.INSTANCE.setValue("promotion.force.$key", today()) }
        override fun getSavedForceTime(key: String) = Property.INSTANCE.getValue("promotion.force.$key", "")
    }

    /**
     * When the player last opened each news tab (menu id to Unix seconds), kept in Property for the tabs' new-marks.
     * Reading them sends the badge request with these times.
     */
    private object NewsMenuTimes : NewsV2Activity.MenuListener {
        /** Loaded from Property once; the tab bar marks its taps in it, so a rebuilt tab bar keeps them. */
        private var times: JSONObject? = null
        override var clickedTime: JSONObject?
            get() = (times ?: JSONObject(Property.INSTANCE.getValue("promotion.news.clicked_time", "{}")).also { times = it }).also { times ->
                times.keys().forEach {
                    PromotionBadgeManager.timeContentsRequested.put(it, JSONObject().put("type_webview", "news").put("time", times.getLong(it)))
                }
                PromotionNetwork.badge { logFailure("badge", it.response) }
            }
            set(value) { times = value; Property.INSTANCE.setValue("promotion.news.clicked_time", value?.toString()) }
    }

    /** Downloads each banner's image (PreloadListener marks it downloaded), then runs done. */
    private fun preloadBanners(activity: Activity, done: () -> Unit) {
        val banners = NewsV2Activity.bannerLists.values.flatMap { list -> list.bannerList.indices.map { list.bannerList to it } }
        var left = banners.size
        if (left == 0) return done()
        for ((list, index) in banners) {
            val preload = PreloadListener(list, index)
            Glide.with(activity).load(list[index].image).diskCacheStrategy(DiskCacheStrategy.DATA).listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) =
                    false.also { if (--left == 0) done() }

                override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean) =
                    preload.onResourceReady(resource, model, target, dataSource, isFirstResource).also { if (--left == 0) done() }
            }).preload()
        }
    }
}
