package com.galvivo.promotion

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageInfo
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionWebviewType.EVENT
import com.galvivo.TestSdk
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.play.core.review.ReviewManager
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.similar
import com.prilerex.hiveprotocol.promotionv2.Badge
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The promotion server calls as PromotionImpl sends them, against the server stand-in's promotion.json. */
@RunWith(RobolectricTestRunner::class)
class PromotionImplTest {
    private lateinit var server: GameServer
    private lateinit var activity: Activity

    @Before fun start() {
        // Play services gives the advertising id; the SDK looks it up when it starts.
        AdvertisingIdClient.deviceInfo = AdvertisingIdClient.Info("ad-9", true)
        TestSdk.start()
        server = GameServer.start(0)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Configuration.appId = "com.galvivo.heroes"
        Configuration.sdkVersion = "4.16.4"
        Property.INSTANCE.setValue(AuthKeys.DID, "d1")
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
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        HiveLifecycle.account.vidType = "v0"
        ConfigurationImpl.hiveTheme = ConfigurationImpl.HiveTheme.Light
        ConfigurationImpl.deferredDeeplinkInfo = null
        AnalyticsReferrerSender.referrer = null
        PromotionNetwork.additionalInfo = ""
        PromotionBadgeManager.timeContentsRequested.keys().asSequence().toList().forEach { PromotionBadgeManager.timeContentsRequested.remove(it) }
        ReviewManager.launchedFlows.clear()
    }

    /** Runs a call and gives what it handed its callback on the main thread. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var got: T? = null
        call { assertSame(Looper.getMainLooper(), Looper.myLooper()); got = it }
        TestSdk.await(5) { got != null }
        return got!!
    }

    private fun sent(path: String) = server.bodies("/promotion/$path").last()
    private fun promotion(path: String) = sent(path).getJSONObject("promotion")
    private fun webviews(forced: Boolean, key: String? = null) =
        await<Pair<Int, ArrayList<PromotionNetwork.WebViewInfo>?>> { cb -> PromotionImpl.init(EVENT, forced, key) { c, w -> cb(c to w) } }
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test fun initHandsOnTheLiveWebviewsOfTheTypeWithTheBaseBody() {
        PromotionNetwork.additionalInfo = "extra"
        val (code, shown) = webviews(false)
        assertEquals(0, code)
        assertEquals(listOf(101), shown!!.map { it.pid })
        with(shown[0]) {
            assertEquals("#2A84D8", appearance!!.frameColor)
            assertEquals("heroes://event/spring", bannerDetail!!.interworkUrl)
            assertEquals("Spring festival", bannerDetail!!.eventPeriod!!.periodText)
            assertEquals(604800, badge!!.expire)
            assertEquals(1, webBanner!!.use)
            assertEquals(true, isAdvGroup)
        }
        assertTrue(JSONObject("""{"pid":0,"type_webview":"event","forced":"off"}""").similar(promotion("init")))
        val user = sent("init").getJSONObject("user")
        assertEquals(listOf("-703", "d1", "ad-9", 1, Android.OSVersion), listOf("vid", "did", "advertising_id", "is_limit_ad_tracking", "os_version").map { user.get(it) })
        assertTrue(user.isNull("mac"))
        val game = sent("init").getJSONObject("game")
        assertEquals(listOf("com.galvivo.heroes", "4.16.4", "extra"), listOf("appid", "sdk_version", "additionalinfo").map { game.get(it) })
        assertEquals("event", PromotionBadgeManager.timeContentsRequested.getJSONObject("spring").getString("type_webview"))

        assertEquals(listOf(101, 102), webviews(true).second!!.map { it.pid })
        assertEquals(listOf(102), webviews(true, "summer").second!!.map { it.pid })
        assertEquals("on", promotion("init").getString("forced"))
        Configuration.appId = "com.galvivo.unknown"
        assertEquals(404 to null, webviews(true))
    }

    @Test fun reviewGoesToTheInAppReviewOnGooglePlayWithPlayServicesElseToTheSdkPopup() {
        PromotionImpl.showReview()
        TestSdk.await(5) { dialog != null }
        val packages = shadowOf(activity.packageManager)
        TestSdk.installPlayServices(activity)
        packages.installPackage(PackageInfo().apply { packageName = ReviewManager.PLAY_STORE_PACKAGE })
        dialog!!.dismiss()
        PromotionImpl.showReview()
        TestSdk.await(5) { ReviewManager.launchedFlows.size == 1 }
        assertFalse(dialog!!.isShowing)

        Configuration.appId = "com.galvivo.puzzle"
        PromotionImpl.showReview()
        TestSdk.await(5) { dialog!!.isShowing }
        assertEquals(listOf("Rate now", "Later", "No, thanks"), listOf(BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE).map { dialog!!.getButton(it).text })

        dialog!!.dismiss()
        Configuration.appId = "com.galvivo.unknown"
        PromotionImpl.showReview()
        TestSdk.await(5) { ShadowLog.getLogs().any { it.msg == "[Promotion::showNativeReview] response is failed" } }
        assertEquals(1, ReviewManager.launchedFlows.size)
        assertFalse(dialog!!.isShowing)
    }

    @Test fun reviewButtonsLogTheirTypeAndTheRateButtonOpensTheStore() {
        Configuration.appId = "com.galvivo.puzzle"
        PromotionImpl.showReview()
        TestSdk.await(5) { dialog != null }
        dialog!!.getButton(BUTTON_NEUTRAL).performClick()
        TestSdk.await(5) { server.bodies("/promotion/review_click").size == 1 }
        assertEquals("later", promotion("review_click").getString("type_button"))
        assertNull(shadowOf(activity).nextStartedActivity)

        PromotionImpl.showReview()
        TestSdk.await(5) { dialog!!.isShowing }
        dialog!!.getButton(BUTTON_POSITIVE).performClick()
        TestSdk.await(5) { server.bodies("/promotion/review_click").size == 2 }
        assertEquals("review", promotion("review_click").getString("type_button"))
        assertEquals("onestore://common/product/com.galvivo.puzzle", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun moreGamesListsTheOtherGamesAndLogsClicks() {
        val games = await<MoreGames> { PromotionImpl.moreGames(it) }.response.games
        assertEquals(listOf("com.galvivo.puzzle" to "market://details?id=com.galvivo.puzzle"), games.map { it.appid to it.link })
        assertTrue(sent("moregames").isNull("promotion"))
        assertTrue(await<MoreGamesClick> { PromotionImpl.moreGamesClick("com.galvivo.puzzle", it) }.response.isSuccess)
        assertEquals(400, await<MoreGamesClick> { PromotionImpl.moreGamesClick("com.galvivo.nope", it) }.response.resultCode)
        assertEquals("com.galvivo.nope", promotion("moregames_click").getString("type_button"))
    }

    @Test fun videoEndAndCloseReportThePromotion() {
        assertTrue(await<VideoEnd> { PromotionImpl.videoEnd(101, it) }.response.isSuccess)
        assertTrue(JSONObject("""{"pid":101}""").similar(promotion("video_end")))
        assertEquals(404, await<VideoClose> { PromotionImpl.videoClose(999, "error", "decode failed", 12, it) }.response.resultCode)
        assertTrue(JSONObject("""{"pid":999,"type_video_close":"error","message":"decode failed","runtime":12}""").similar(promotion("video_close")))
    }

    @Test fun invitationDataNeedsASignedInPlayerAndSenderInfoFindsTheInviter() {
        val invite = { await<Pair<UaUser, Promotion.AppInvitationData>> { cb -> PromotionImpl.getAppInvitationData { u, d -> cb(u to d) } } }
        assertEquals(401, invite().first.response.resultCode)
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "2002" }
        val data = invite().second
        assertEquals("Join me in Galvivo Heroes!" to "https://invite.galvivo.test/heroes?inviter=2002", data.inviteMessage to data.inviteLink)

        Configuration.appindex = 7
        val (reply, sender) = await<Pair<UaSenderInfo, Promotion.AppInvitationSenderInfo>> { cb -> PromotionImpl.getAppInvitationSenderInfo { r, s -> cb(r to s) } }
        assertTrue(reply.response.isSuccess)
        assertEquals("1001" to "Mina", sender.senderVid to sender.senderNickname)
        assertEquals(7 to "2002", sent("ua_sender_info").let { it.getInt("appindex") to it.getString("receiver_vid") })
    }

    @Test fun newsLogsSendTheBannerOfTheWebviewOrOnlyThePid() {
        val info = PromotionNetwork.WebViewInfo(JSONObject("""{"pid":101,"banner_detail":{"bucket_number":2,"image":"i","interwork_url":"","link":"l","type_link":"webview"},"group_id":"g7","is_adv_group":true}"""))
        assertTrue(await<NewsLogOpenBanner> { PromotionImpl.newsLogOpen(info, it) }.response.isSuccess)
        val logged = JSONObject("""{"pid":101,"bucket_number":2,"group_id":"g7","is_adv_group":true}""")
        assertTrue(logged.similar(promotion("news_log_open")))
        assertTrue(await<NewsLogClickBanner> { PromotionImpl.newsLogClick(info, it) }.response.isSuccess)
        assertTrue(logged.similar(promotion("news_log_click")))
        assertEquals(404, await<NewsLogClickBanner> { PromotionImpl.newsLogClick(777, it) }.response.resultCode)
        assertTrue(JSONObject("""{"pid":777,"group_id":null,"is_adv_group":null}""").similar(promotion("news_log_click")))
    }

    @Test fun cpiSendsTheDidOfTheSignInVersionAndTellsAFirstInstall() {
        Property.INSTANCE.setValue(AuthV4Keys.DID, "d4")
        HiveLifecycle.account.vidType = "v1"
        AnalyticsReferrerSender.referrer = "utm_source=ad"
        assertTrue(await<Cpi> { PromotionImpl.cpi(it) }.response.firstInstall)
        with(sent("cpi")) {
            assertEquals(listOf("d1", "v1", "utm_source=ad", "ad-9", 1), listOf("did", "vid_type", "referrer", "advertising_id", "is_limit_ad_tracking").map { get(it) })
            assertFalse(has("user") || has("deferred_link"))
        }

        HiveLifecycle.account.vidType = "v4"
        ConfigurationImpl.deferredDeeplinkInfo = "heroes://gift"
        Configuration.ageGateU13 = true
        assertTrue(await<Cpi> { PromotionImpl.cpi(it) }.response.firstInstall)
        with(sent("cpi")) {
            assertEquals(listOf("d4", "v4", "heroes://gift", 0), listOf("did", "vid_type", "deferred_link", "is_limit_ad_tracking").map { get(it) })
            assertFalse(has("advertising_id"))
        }
        assertFalse(await<Cpi> { PromotionImpl.cpi(it) }.response.firstInstall)
    }

    @Test fun navigationGivesTheMenusInOrderWithTheThemesGiftIcon() {
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "2002" }
        ConfigurationImpl.hiveTheme = ConfigurationImpl.HiveTheme.Dark
        val navigation = await<Navigation> { PromotionImpl.navigation(it) }.response
        assertEquals(listOf(1, 2), navigation.menus.map { it.id })
        assertEquals("webview" to "https://cdn.galvivo.test/heroes/events_off_dark.png", navigation.menus[0].contents!!.area to navigation.menus[1].icon!!.offDark)
        assertEquals("https://cdn.galvivo.test/heroes/gift_dark.png", navigation.giftBoxIconUrl)
        with(sent("newsv2/navigation")) {
            assertEquals(listOf("dark", "d1", "2002", "com.galvivo.heroes"), listOf("hive_theme", "did", "vid", "appid").map { get(it) })
            assertFalse(has("user"))
        }
    }

    @Test fun bannerListAndBannersGiveTheLiveBannersOfTheCampaign() {
        val list = await<BannerList> { PromotionImpl.bannerList("event", "great", it) }.response.json.getJSONArray("banner")
        assertEquals(listOf(101, 105), (0 until list.length()).map { list.getJSONObject(it).getInt("pid") })
        assertTrue(JSONObject("""{"type_camp":"event","type_banner":"great"}""").similar(promotion("newsv2/banner_list")))

        val banners = await<Pair<Banner, ArrayList<Promotion.PromotionBanner>>> { cb -> PromotionImpl.getBannerInfo("event", "small") { b, l -> cb(b to l) } }.second
        assertEquals(listOf(Triple(107, "https://cdn.galvivo.test/banner/107.png", "https://promo.galvivo.test/107")), banners.map { Triple(it.pid, it.imageUrl, it.linkUrl) })
        assertEquals("small", promotion("banner").getString("type_banner"))
    }

    @Test fun badgesShowContentsUpdatedSinceTheyWereRequested() {
        webviews(false, "spring")
        PromotionBadgeManager.timeContentsRequested.put("1", JSONObject().put("type_webview", "news").put("time", 1800000000))
        val badges = await<Badge> { PromotionImpl.badge(it) }.response.badges
        assertEquals(listOf("summer", "1"), badges.keys.toList())
        assertEquals("hot" to 86400, badges["summer"]!!.let { it.typeBadge to it.expire })
        val clicks = promotion("badge").getJSONArray("click_info")
        assertEquals(listOf("" to "spring", "1" to ""), (0 until clicks.length()).map { clicks.getJSONObject(it).let { c -> c.getString("dashboard_nav_id") to c.getString("content_key") } })
    }

    @Test fun parsersKeepTheirDefaultsForMissingFields() {
        val bare = PromotionNetwork.WebViewInfo(JSONObject("""{"pid":5,"appearance":{"frame_color":"#000000"},
            "banner_detail":{"bucket_number":3,"link":"l","event_period":{"visiable":"n","text":"t"}},"badge":{"type_badge":"new","startdate":1},"web_banner":{}}"""))
        assertEquals(listOf("", null, null), listOf(bare.url, bare.groupId, bare.isAdvGroup))
        assertEquals("" to "#ff9030", bare.appearance!!.type to bare.appearance!!.frameColor)
        with(bare.bannerDetail!!) { assertEquals(listOf(3, null, null, null), listOf(bucketNumber, imageUrl, bannerLink, eventPeriod)) }
        assertNull(PromotionNetwork.BannerDetail.EventPeriod(JSONObject("""{"text":"t"}""")).periodText)
        assertEquals(Triple("new", 1, -1), bare.badge!!.let { Triple(it.typeBadge, it.startDate, it.expire) })
        assertEquals(0, bare.webBanner!!.use)
        with(PromotionNetwork.Menu(JSONObject("{}"))) { assertEquals(listOf(0, "", null, null), listOf(id, title, icon, contents)) }
        val images = PromotionNetwork.BannerImageInfo(JSONObject("""{"pid":9,"images":[{"bucket_number":1,"url":"u1"},{"bucket_number":2}]}"""))
        assertEquals(listOf(1 to "u1", 2 to null), images.imageUrls.map { it.bucketNumber to it.url })
    }
}
