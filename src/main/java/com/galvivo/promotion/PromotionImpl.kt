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
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.ui.promotion.news.PreloadListener
import com.google.android.play.core.review.ReviewManagerFactory
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.promotionv2.Badge
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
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
     * The webviews of a type (null when the request failed) with the server's result code. The time each one was
     * requested is kept for the badge request.
     */
    fun init(type: Promotion.PromotionWebviewType, forced: Boolean, contentKey: String?, callback: (Int, ArrayList<PromotionNetwork.WebViewInfo>?) -> Unit) =
        PromotionNetwork.init(contentKey, type, forced) { _, resultCode, webviews ->
            main.post {
                webviews?.forEach {
                    PromotionBadgeManager.timeContentsRequested.put(it.contentKey,
                        JSONObject().put("type_webview", it.typeWebView).put("time", System.currentTimeMillis() / 1000))
                }
                callback(resultCode, webviews)
            }
        }

    /** Asks the server where the game's review goes; PromotionImplShowNativeReview1 opens it. */
    fun showReview() = PromotionNetwork.review(onMain(PromotionImplShowNativeReview1))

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
     * Opens a webview promotion full screen in the SDK's activity, its page posted the promotion base data.
     * onClosed runs once the view is closed.
     */
    fun showFullscreen(webview: PromotionNetwork.WebViewInfo, onClosed: () -> Unit) =
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val view = PromotionViewFullscreen(activity, PromotionView.WebViewInfo(webview.originJson), "")
                view.mPostdata = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }.toString()
                view.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                    override fun onClose() = activity.finish()
                    override fun onForce(type: String, pid: Int) = activity.finish()
                })
                activity.setContentView(view)
                view.show()
            }

            override fun onDestroy(activity: Activity) {
                if (!(activity as HiveUiActivity).isRecreate) onClosed()
            }
        })

    /** Opens the invitation share dialog over the game, in the SDK's activity, which closes with the dialog. */
    fun showUAShare(invitation: Promotion.AppInvitationData, listener: Promotion.PromotionShareListener?) =
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent().putExtra(HiveUiActivity.EXTRA_CLEAR_BACKGROUND, true), object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) =
                PromotionUAShareDialog(activity, invitation.inviteMessage, invitation.inviteLink, true, listener).show()
        })

    fun moreGames(callback: (MoreGames) -> Unit) = PromotionNetwork.moreGames(onMain(callback))

    fun moreGamesClick(userSelected: String, callback: (MoreGamesClick) -> Unit) =
        PromotionNetwork.moreGamesClick(userSelected, onMain(callback))

    fun videoEnd(pid: Int, callback: (VideoEnd) -> Unit) = PromotionNetwork.videoEnd(pid, onMain(callback))

    fun videoClose(pid: Int, type: String, errorMessage: String, runtime: Int, callback: (VideoClose) -> Unit) =
        PromotionNetwork.videoClose(pid, type, errorMessage, runtime, onMain(callback))

    fun getAppInvitationData(callback: (UaUser, Promotion.AppInvitationData) -> Unit) = PromotionNetwork.uaUser(onMain(callback))

    fun getAppInvitationSenderInfo(callback: (UaSenderInfo, Promotion.AppInvitationSenderInfo) -> Unit) =
        PromotionNetwork.uaSenderInfo(onMain(callback))

    fun newsLogOpen(webviewInfo: PromotionNetwork.WebViewInfo, callback: (NewsLogOpenBanner) -> Unit) =
        PromotionNetwork.newsLogOpenAPI(webviewInfo, onMain(callback))

    fun newsLogClick(webviewInfo: PromotionNetwork.WebViewInfo, callback: (NewsLogClickBanner) -> Unit) =
        PromotionNetwork.newsLogClickAPI(webviewInfo, onMain(callback))

    fun newsLogClick(pid: Int, callback: (NewsLogClickBanner) -> Unit) = PromotionNetwork.newsLogClickAPI(pid, onMain(callback))

    /** Install attribution, with the device id of the account's sign-in version (v1, else v4). */
    fun cpi(callback: (Cpi) -> Unit) = PromotionNetwork.cpi(HiveLifecycle.account.vidType.orEmpty(), onMain(callback))

    fun navigation(callback: (Navigation) -> Unit) = PromotionNetwork.navigation(onMain(callback))

    fun bannerList(campaignType: String, bannerType: String, callback: (BannerList) -> Unit) =
        PromotionNetwork.bannerList(campaignType, bannerType, onMain(callback))

    fun getBannerInfo(typeCamp: String, typeBanner: String, callback: (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit) =
        PromotionNetwork.banner(typeCamp, typeBanner, onMain(callback))

    fun badge(callback: (Badge) -> Unit) = PromotionNetwork.badge(onMain(callback))

    /**
     * Opens the news screen: its tabs from the navigation reply, each native banner menu's banners from its banner
     * list, once their images are downloaded. With no navigation the listener hears onClose at once.
     */
    fun showNews(type: Promotion.PromotionWebviewType, menu: String?, isForced: Boolean, listener: NewsV2Activity.ButtonClickedListener?) =
        navigation { reply ->
            NewsV2Activity.buttonClickedListener = listener
            if (reply.response.isFailure) {
                LoggerImpl.w(Promotion.TAG, "[PromotionImpl] news navigation: ${reply.response.result.message}")
                listener?.onClose()
                return@navigation
            }
            val activity = HiveActivity.recentActivity
            val menus = reply.response.menus
            NewsV2Activity.navigation = NewsNavigation(menus, reply.response.giftBoxIconUrl)
            NewsV2Activity.basePostData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
            NewsV2Activity.bannerLists.clear()
            val data = NewsV2Activity.Data(isForced, type.value, menu, Util.isPortrait(activity))
            val open = { preloadBanners(activity) { activity.startActivity(Intent(activity, NewsV2Activity::class.java).putExtra("data", data)) } }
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
