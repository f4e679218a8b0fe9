/*
 * Drives the public Promotion calls against the local game server's promotion routes and checks
 * both the request bodies the server received and what the game sees. The game sees listener
 * results, started activities, alert dialogs and log lines. Much of the SDK state is static: the
 * configuration, the account, the advertising id, the badge times and the review flows. So the
 * @Before method sets up fixed values, and the @After method puts every global a test may change
 * back. Callbacks and server calls are asynchronous, so the tests poll with TestSdk.await or drain
 * work with TestSdk.idle before asserting.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionWebviewType.EVENT
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.ShadowPostingWebView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.play.core.review.ReviewManager
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.similar
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The promotion calls as a game makes them, against the server stand-in's promotion.json. */
@RunWith(RobolectricTestRunner::class)
class PromotionImplTest {
    private lateinit var server: GameServer
    private lateinit var activity: Activity

    @Before fun start() {
        // Play services gives the advertising id; the SDK looks it up when it starts.
        AdvertisingIdClient.deviceInfo = AdvertisingIdClient.Info("ad-9", true)
        // The SDK starts after the advertising id is set, so its lookup finds ad-9.
        TestSdk.start()
        server = GameServer.start(0)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Configuration.appId = "com.galvivo.heroes"
        Configuration.sdkVersion = "4.16.4"
        Property.INSTANCE.setValue(AuthKeys.DID, "d1")
        // The test waits for the asynchronous advertising-id lookup to finish, so request bodies
        // built later already carry ad-9.
        TestSdk.await { Android.getAdvertisingId() == "ad-9" }
    }

    @After fun stop() {
        server.stop()
        Configuration.appId = ""
        Configuration.sdkVersion = ""
        Configuration.appindex = 0
        Configuration.ageGateU13 = false
        Android.updateAdvertisingId("", false)
        AdvertisingIdClient.deviceInfo = null
        // The account is replaced before vidType is set, so the "v0" lands on the fresh account.
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        HiveLifecycle.account.vidType = "v0"
        ConfigurationImpl.hiveTheme = ConfigurationImpl.HiveTheme.Light
        ConfigurationImpl.deferredDeeplinkInfo = null
        AnalyticsReferrerSender.referrer = null
        PromotionNetwork.additionalInfo = ""
        // The keys are copied to a list before removal, so entries are not removed from the
        // JSONObject while its key iterator is still walking it.
        PromotionBadgeManager.timeContentsRequested.keys().asSequence().toList().forEach { PromotionBadgeManager.timeContentsRequested.remove(it) }
        ReviewManager.launchedFlows.clear()
    }

    private val results = ArrayList<ResultAPI>()
    private val viewListener = object : Promotion.PromotionViewListener {
        // Each result must arrive on the main looper, or the assertion inside the listener fails
        // the test.
        override fun onPromotionView(result: ResultAPI) { assertSame(Looper.getMainLooper(), Looper.myLooper()); results += result }
    }

    /**
     * Returns the last body posted to that promotion path.
     */
    private fun sent(path: String) = server.bodies("/promotion/$path").last()
    private fun promotion(path: String) = sent(path).getJSONObject("promotion")
    /**
     * Lists the pid of every body posted to the path, in order, so a test can check both which
     * pids were logged and how many times.
     */
    private fun pids(path: String) = server.bodies("/promotion/$path").map { it.getJSONObject("promotion").getInt("pid") }
    /**
     * Returns null until the SDK has shown an alert dialog.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun touch(view: View, action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))

    /** The full-screen view the SDK started next, created. */
    private fun opened(): ActivityController<HiveUiActivity> {
        var started: Intent? = null
        // Reading nextStartedActivity removes the intent from the queue, so the polling lambda
        // keeps it the moment it appears.
        TestSdk.await(5) { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        // The captured intent starts a real HiveUiActivity, so the tests can inspect the promotion
        // view it builds.
        return Robolectric.buildActivity(HiveUiActivity::class.java, started).setup()
    }

    @Test @Config(shadows = [ShadowPostingWebView::class])
    fun eventPromotionShowsEachLiveWebviewInTurnOverTheGameAndEndsOnceTheLastIsClosed() {
        Promotion.showPromotion(EVENT, false, viewListener)
        val controller = opened()
        val first = controller.get()
        val webView = first.findViewById<HiveWebView>(R.id.promotion_view_full_webview)
        val web = Shadow.extract<ShadowPostingWebView>(webView)
        // The first live webview, pid 101, is posted to its URL with hive_transparent=true added.
        assertEquals("https://promo.galvivo.test/101?hive_transparent=true", web.postedUrl)
        assertTrue(JSONObject(String(web.postedData!!)).has("user"))
        // A non-forced event request is sent with pid 0 and forced off.
        assertTrue(JSONObject("""{"pid":0,"type_webview":"event","forced":"off"}""").similar(promotion("init")))
        // The badge manager records the time of the spring request under its name, with the
        // webview type.
        assertEquals("event", PromotionBadgeManager.timeContentsRequested.getJSONObject("spring").getString("type_webview"))
        // The transparent page shows the game behind it.
        assertEquals(listOf(Color.TRANSPARENT), web.backgrounds)
        assertEquals(Color.TRANSPARENT, (first.window.decorView.background as ColorDrawable).color)
        // The webview's parent has no background, so nothing covers the game around the
        // transparent page.
        assertNull((webView.parent as View).background)
        TestSdk.await(5) { pids("news_log_open") == listOf(101) }
        // The open log and the click log carry the same pid, bucket and group fields.
        val logged = JSONObject("""{"pid":101,"bucket_number":2,"group_id":"g7","is_adv_group":true}""")
        assertTrue(logged.similar(promotion("news_log_open")))

        // The banner's interwork link is logged as a click and handed to the app that takes it, and the view closes;
        // other links load in the view.
        @Suppress("DEPRECATION") val client = web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://promo.galvivo.test/101/detail"))
        // A custom-scheme link returns true, meaning the view handles it itself by starting
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "heroes://event/spring"))
        assertEquals("heroes://event/spring", shadowOf(first).nextStartedActivity.dataString)
        assertTrue(first.isFinishing)
        TestSdk.await(5) { pids("news_log_click") == listOf(101) }
        assertTrue(logged.similar(promotion("news_log_click")))
        controller.pause().stop().destroy()
        TestSdk.idle()
        // Exactly one SUCCESS result arrives, and only after the full-screen activity is
        // destroyed.
        assertEquals(listOf(ResultAPI.SUCCESS), results.map { it.errorCode })

        // Forced: also the webviews not shown on their own, one after another, with one result once the last is closed.
        Promotion.showPromotion(EVENT, true, viewListener)
        for (pid in listOf(101, 102)) {
            val view = opened()
            val shown = view.get()
            assertTrue(Shadow.extract<ShadowPostingWebView>(shown.findViewById(R.id.promotion_view_full_webview)).postedUrl!!.contains("/$pid"))
            // A press dragged off the close button closes nothing; a press released on it closes.
            val close = shown.findViewById<View>(R.id.iv_promotion_view_full_close_button)
            // The move to x = -5 takes the press off the button, so the later release does not
            // count as a click.
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -5f, MotionEvent.ACTION_UP to 0f).forEach { touch(close, it.first, it.second) }
            assertFalse(shown.isFinishing)
            touch(close, MotionEvent.ACTION_DOWN, 0f)
            touch(close, MotionEvent.ACTION_UP, 0f)
            assertTrue(shown.isFinishing)
            view.pause().stop().destroy()
            TestSdk.idle()
            // pid - 100 gives 1 after closing 101 and 2 after closing 102, so closing the first
            // webview adds no result and closing the last adds the single one.
            assertEquals(pid - 100, results.size)
        }
        // A forced request is sent with forced on.
        assertEquals("on", promotion("init").getString("forced"))
        Configuration.appId = "com.galvivo.unknown"
        Promotion.showPromotion(EVENT, false, viewListener)
        // For an app id the server does not know, the listener gets one RESPONSE_FAIL with
        // PromotionServerResponseError as the third result.
        TestSdk.await(5) { results.size == 3 }
        assertEquals(ResultAPI.RESPONSE_FAIL to ResultAPI.Code.PromotionServerResponseError, results[2].let { it.errorCode to it.code })
    }

    @Test fun reviewGoesToTheInAppReviewOnGooglePlayWithPlayServicesElseToTheSdkPopup() {
        Promotion.showReview()
        // Without Play Services, the SDK falls back to its own review popup.
        TestSdk.await(5) { dialog != null }
        val packages = shadowOf(activity.packageManager)
        TestSdk.installPlayServices(activity)
        // With Play Services and the Play Store package installed, the next showReview launches an
        // in-app review flow instead of the popup.
        packages.installPackage(PackageInfo().apply { packageName = ReviewManager.PLAY_STORE_PACKAGE })
        dialog!!.dismiss()
        Promotion.showReview()
        TestSdk.await(5) { ReviewManager.launchedFlows.size == 1 }
        // The latest dialog is still the dismissed popup, so isShowing being false means no new
        // popup appeared.
        assertFalse(dialog!!.isShowing)

        Configuration.appId = "com.galvivo.puzzle"
        Promotion.showReview()
        // For com.galvivo.puzzle the SDK shows its own popup even though Play Services is now
        // installed.
        TestSdk.await(5) { dialog!!.isShowing }
        assertEquals(listOf("Rate now", "Later", "No, thanks"), listOf(BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE).map { dialog!!.getButton(it).text })

        dialog!!.dismiss()
        Configuration.appId = "com.galvivo.unknown"
        Promotion.showReview()
        // A failed review request is only logged: no review flow starts and no popup shows.
        TestSdk.await(5) { ShadowLog.getLogs().any { it.msg == "[Promotion::showNativeReview] response is failed" } }
        assertEquals(1, ReviewManager.launchedFlows.size)
        assertFalse(dialog!!.isShowing)
    }

    @Test fun reviewButtonsLogTheirTypeAndTheRateButtonOpensTheStore() {
        Configuration.appId = "com.galvivo.puzzle"
        Promotion.showReview()
        TestSdk.await(5) { dialog != null }
        dialog!!.getButton(BUTTON_NEUTRAL).performClick()
        TestSdk.await(5) { server.bodies("/promotion/review_click").size == 1 }
        assertEquals("later", promotion("review_click").getString("type_button"))
        // Later is logged as "later" and opens nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        Promotion.showReview()
        TestSdk.await(5) { dialog!!.isShowing }
        dialog!!.getButton(BUTTON_POSITIVE).performClick()
        TestSdk.await(5) { server.bodies("/promotion/review_click").size == 2 }
        assertEquals("review", promotion("review_click").getString("type_button"))
        // Rate now is logged as "review" and opens the store link for the app from the server's
        // answer.
        assertEquals("onestore://common/product/com.galvivo.puzzle", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun moreGamesListsTheOtherGamesAndLogsWhichThePlayerChose() {
        Promotion.showMoreGames(viewListener)
        TestSdk.await(5) { dialog != null }
        // The more-games request carries no promotion object.
        assertTrue(sent("moregames").isNull("promotion"))
        assertEquals(listOf("Galvivo Puzzle"), shadowOf(dialog).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(0)
        TestSdk.await(5) { server.bodies("/promotion/moregames_click").size == 1 }
        assertEquals("com.galvivo.puzzle", promotion("moregames_click").getString("type_button"))
        assertEquals("market://details?id=com.galvivo.puzzle", shadowOf(activity).nextStartedActivity.dataString)
        dialog!!.dismiss()
        TestSdk.idle()
        // The single SUCCESS arrives once the dialog is dismissed, not when the item is clicked.
        assertEquals(listOf(ResultAPI.SUCCESS), results.map { it.errorCode })

        Promotion.showMoreGames(viewListener)
        TestSdk.await(5) { dialog!!.isShowing }
        dialog!!.getButton(BUTTON_NEGATIVE).performClick()
        TestSdk.await(5) { server.bodies("/promotion/moregames_click").size == 2 }
        // The negative button is logged as "close".
        assertEquals("close", promotion("moregames_click").getString("type_button"))

        Configuration.appId = "com.galvivo.unknown"
        Promotion.showMoreGames(viewListener)
        TestSdk.await(5) { results.size == 3 }
        // Index 2 is the third result, after the first dialog's SUCCESS and the second dialog's
        // close.
        assertEquals(ResultAPI.Code.PromotionServerResponseError, results[2].code)
    }

    @Test fun videoEndAndCloseReportThePromotionAndAFailedReportIsLogged() {
        Promotion.videoEnd(101)
        TestSdk.await(5) { server.bodies("/promotion/video_end").size == 1 }
        assertTrue(JSONObject("""{"pid":101}""").similar(promotion("video_end")))
        Promotion.videoClose(999, "error", "decode failed", 12)
        // For the unknown pid 999 the server's 404 answer is written to the log, and the body is
        // still sent with every close field.
        TestSdk.await(5) { ShadowLog.getLogs().any { it.msg == "[PromotionImpl] videoClose: 404 Unknown pid 999" } }
        assertTrue(JSONObject("""{"pid":999,"type_video_close":"error","message":"decode failed","runtime":12}""").similar(promotion("video_close")))
    }

    @Test fun invitationDataNeedsASignedInPlayerAndSenderInfoFindsTheInviter() {
        val invited = ArrayList<Pair<ResultAPI, Promotion.AppInvitationData?>>()
        val listener = object : Promotion.AppInvitationDataListener {
            override fun onAppInvitationData(result: ResultAPI, appInvitationData: Promotion.AppInvitationData?) { invited += result to appInvitationData }
        }
        PromotionNetwork.additionalInfo = "extra"
        Promotion.getAppInvitationData(listener)
        TestSdk.await(5) { invited.size == 1 }
        // Before a vid is set, the invitation request fails with PromotionServerResponseError and
        // hands back no data.
        assertEquals(ResultAPI.Code.PromotionServerResponseError, invited[0].first.code)
        assertNull(invited[0].second)
        // The base body: the client info, the player and the game.
        val user = sent("ua_user").getJSONObject("user")
        // is_limit_ad_tracking is 1 because the advertising info was created with its limit flag
        // true.
        assertEquals(listOf("-703", "d1", "ad-9", 1, Android.OSVersion, "android"), listOf("vid", "did", "advertising_id", "is_limit_ad_tracking", "os_version", "os").map { user.get(it) })
        assertTrue(user.isNull("mac"))
        val game = sent("ua_user").getJSONObject("game")
        // additionalinfo carries PromotionNetwork.additionalInfo, which was set to "extra" above.
        assertEquals(listOf("com.galvivo.heroes", "4.16.4", "extra"), listOf("appid", "sdk_version", "additionalinfo").map { game.get(it) })

        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "2002" }
        Promotion.getAppInvitationData(listener)
        TestSdk.await(5) { invited.size == 2 }
        // Once the account has vid 2002, the invite link names 2002 as the inviter.
        val data = invited[1].second!!
        assertEquals("Join me in Galvivo Heroes!" to "https://invite.galvivo.test/heroes?inviter=2002", data.inviteMessage to data.inviteLink)

        Configuration.appindex = 7
        var sender: Promotion.AppInvitationSenderInfo? = null
        Promotion.getAppInvitationSenderInfo(object : Promotion.AppInvitationSenderInfoListener {
            override fun onAppInvitationSenderInfo(result: ResultAPI, senderInfo: Promotion.AppInvitationSenderInfo?) { assertTrue(result.isSuccess); sender = senderInfo }
        })
        TestSdk.await(5) { sender != null }
        assertEquals("1001" to "Mina", sender!!.senderVid to sender!!.senderNickname)
        // The sender-info request sends the configured appindex, 7, and the player's vid as
        // receiver_vid.
        assertEquals(7 to "2002", sent("ua_sender_info").let { it.getInt("appindex") to it.getString("receiver_vid") })
    }

    @Test fun cpiSendsTheDidOfTheSignInVersion() {
        // A DID is also stored under the v4 key, so the two cpi calls below can show which of the
        // two keys each one reads.
        Property.INSTANCE.setValue(AuthV4Keys.DID, "d4")
        HiveLifecycle.account.vidType = "v1"
        AnalyticsReferrerSender.referrer = "utm_source=ad"
        PromotionImpl.cpi()
        TestSdk.await(5) { server.bodies("/promotion/cpi").size == 1 }
        with(sent("cpi")) {
            // With vidType v1 the did is d1 from AuthKeys, not the d4 stored under AuthV4Keys.
            assertEquals(listOf("d1", "v1", "utm_source=ad", "ad-9", 1), listOf("did", "vid_type", "referrer", "advertising_id", "is_limit_ad_tracking").map { get(it) })
            // The cpi body has no user object, and no deferred_link while none is set.
            assertFalse(has("user") || has("deferred_link"))
        }

        HiveLifecycle.account.vidType = "v4"
        ConfigurationImpl.deferredDeeplinkInfo = "heroes://gift"
        Configuration.ageGateU13 = true
        PromotionImpl.cpi()
        TestSdk.await(5) { server.bodies("/promotion/cpi").size == 2 }
        with(sent("cpi")) {
            // With vidType v4 the did switches to d4, and the deferred deeplink is sent.
            assertEquals(listOf("d4", "v4", "heroes://gift", 0), listOf("did", "vid_type", "deferred_link", "is_limit_ad_tracking").map { get(it) })
            // With the under-13 age gate on, the advertising id is left out and
            // is_limit_ad_tracking is 0.
            assertFalse(has("advertising_id"))
        }
    }

    @Test fun bannerInfoGivesTheLiveBannersOfTheCampaign() {
        val got = ArrayList<Pair<ResultAPI, ArrayList<Promotion.PromotionBanner>?>>()
        val listener = object : Promotion.BannerInfoListener {
            override fun onBannerInfo(result: ResultAPI, bannerList: ArrayList<Promotion.PromotionBanner>?) { got += result to bannerList }
        }
        Promotion.getBannerInfo("event", "small", listener)
        TestSdk.await(5) { got.size == 1 }
        // The campaign "event" with banner type "small" returns the single live banner, pid 107,
        // with its image and link URLs.
        assertEquals(listOf(Triple(107, "https://cdn.galvivo.test/banner/107.png", "https://promo.galvivo.test/107")), got[0].second!!.map { Triple(it.pid, it.imageUrl, it.linkUrl) })
        assertTrue(JSONObject("""{"type_camp":"event","type_banner":"small"}""").similar(promotion("banner")))
        Configuration.appId = "com.galvivo.unknown"
        Promotion.getBannerInfo("event", "small", listener)
        TestSdk.await(5) { got.size == 2 }
        // A failed banner request gives the error code and a null list.
        assertEquals(ResultAPI.Code.PromotionServerResponseError to null, got[1].let { it.first.code to it.second })
    }

    @Test fun parsersKeepTheirDefaultsForMissingFields() {
        val bare = PromotionNetwork.WebViewInfo(JSONObject("""{"pid":5,"appearance":{"frame_color":"#000000"},
            "banner_detail":{"bucket_number":3,"link":"l","event_period":{"visiable":"n","text":"t"}},"badge":{"type_badge":"new","startdate":1},"web_banner":{}}"""))
        // A WebViewInfo without url, group_id or is_adv_group keeps "" for url and null for the
        // other two.
        assertEquals(listOf("", null, null), listOf(bare.url, bare.groupId, bare.isAdvGroup))
        assertEquals("" to "#ff9030", bare.appearance!!.type to bare.appearance!!.frameColor)
        with(bare.bannerDetail!!) { assertEquals(listOf(3, null, null, null), listOf(bucketNumber, imageUrl, bannerLink, eventPeriod)) }
        assertNull(PromotionNetwork.BannerDetail.EventPeriod(JSONObject("""{"text":"t"}""")).periodText)
        // A badge with no expire value gets -1.
        assertEquals(Triple("new", 1, -1), bare.badge!!.let { Triple(it.typeBadge, it.startDate, it.expire) })
        assertEquals(0, bare.webBanner!!.use)
        // An empty menu object gives id 0, title "" and null icon and contents.
        with(PromotionNetwork.Menu(JSONObject("{}"))) { assertEquals(listOf(0, "", null, null), listOf(id, title, icon, contents)) }
        val images = PromotionNetwork.BannerImageInfo(JSONObject("""{"pid":9,"images":[{"bucket_number":1,"url":"u1"},{"bucket_number":2}]}"""))
        // An image entry without a url keeps its bucket number and gets a null url.
        assertEquals(listOf(1 to "u1", 2 to null), images.imageUrls.map { it.bucketNumber to it.url })
    }
}
