/*
 * Exercises NewsV2Activity, the tabbed news screen, under Robolectric. Most of its inputs are
 * static fields on NewsV2Activity: navigation menus, banner lists, downloaded banner images, gift
 * pids, post data and listeners. Each test either seeds those fields by hand and opens the
 * activity with an intent, or lets Promotion.showPromotion fill them from a local GameServer and
 * then opens the intent the SDK started. Listener callbacks are logged as strings in events, and
 * promotion results are collected in results. Because the fields outlive any activity, the @After
 * method clears every one of them, along with appId and the theme.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.ui.R
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.similar
import gameserver.GameServer
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NewsV2ActivityTest {
    /**
     * Each listener callback appends one string here, in call order, so a test can compare the
     * whole sequence, e.g. ["force news", "close"].
     */
    private val events = ArrayList<String>()
    private lateinit var game: Activity

    /**
     * The listeners are static on NewsV2Activity, so they are installed before any activity is
     * built and cleared in reset.
     */
    @Before fun start() {
        TestSdk.start()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewsV2Activity.buttonClickedListener = object : NewsV2Activity.ButtonClickedListener {
            override fun onClose() { events += "close" }
            override fun onBanner(banner: BannerList.Banner) { events += "banner ${banner.pid}" }
        }
        NewsV2Activity.forceListener = object : NewsV2Activity.ForceListener {
            override fun onClickedForceButton(key: String) { events += "force $key" }
            override fun getSavedForceTime(key: String) = ""
        }
    }

    @After fun reset() {
        NewsV2Activity.navigation = null
        NewsV2Activity.basePostData = null
        NewsV2Activity.bannerLists.clear()
        NewsV2Activity.downloadBannerList.clear()
        NewsV2Activity.giftPidList = null
        NewsV2Activity.buttonClickedListener = null
        NewsV2Activity.forceListener = null
        NewsV2Activity.menuListener = null
        Configuration.appId = ""
        ConfigurationImpl.hiveTheme = ConfigurationImpl.HiveTheme.Light
    }

    /**
     * Builds a menu from the JSON the server would send: the type doubles as the title, area picks
     * "webview" or "native", and accept picks the page kind ("notice", "banner", "offerwall").
     */
    private fun menu(id: Int, type: String, area: String, accept: String, link: String = "") = PromotionNetwork.Menu(JSONObject()
        .put("id", id).put("title", type).put("promotion_type", type).put("last_banner_updated", 5)
        .put("contents", JSONObject().put("area", area).put("accept", accept).put("link", link)))

    private fun banner(pid: Int, image: String, badge: String? = null) = JSONObject().put("pid", pid).put("image", image)
        .put("link", "https://news.test/$pid").put("view_type", "frame").apply { badge?.let { put("badge", JSONObject().put("type", it).put("title", it)) } }

    /**
     * Data carries forced, the force key ("news"), the menu to open first and one more flag.
     * setup() runs the lifecycle through resume, and the idle then drains posted work before
     * assertions.
     */
    private fun open(menu: String?, forced: Boolean = false, intent: Intent = Intent(game, NewsV2Activity::class.java)
        .putExtra("data", NewsV2Activity.Data(forced, "news", menu, true))): ActivityController<NewsV2Activity> =
        Robolectric.buildActivity(NewsV2Activity::class.java, intent).setup().also { TestSdk.idle() }

    private val NewsV2Activity.tabs get() = findViewById<RecyclerView>(R.id.tabList)
    /**
     * Lists the content pages in child order. A menu without a page adds no child, so indexes
     * follow pages, not tabs.
     */
    private val NewsV2Activity.pages get() = (0 until findViewById<FrameLayout>(R.id.contentViewLayout).childCount)
        .map { findViewById<FrameLayout>(R.id.contentViewLayout).getChildAt(it) }

    /**
     * A fixed 320 by 480 exact measure and layout makes a RecyclerView bind its rows even though
     * nothing is attached to a real window.
     */
    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
        layout(0, 0, 320, 480)
    }

    /**
     * Three menus give three tabs but only two pages: the notice WebView and the event banner
     * list. Opening on "event" shows the list.
     */
    @Test fun opensOnItsMenusTabAndSwitchesPagesWithTheTabs() {
        NewsV2Activity.navigation = Navigation(listOf(menu(1, "notice", "webview", "notice", "https://news.test/notice"),
            menu(2, "event", "native", "banner"), menu(3, "fixed_offerwall", "native", "offerwall")), "")
        NewsV2Activity.basePostData = JSONObject().put("user", JSONObject().put("vid", "7"))
        val controller = open("event")
        val activity = controller.get()
        assertTrue(NewsV2Activity.isShow)
        assertEquals(3, activity.tabs.adapter!!.itemCount)
        assertEquals(listOf(View.GONE, View.VISIBLE), activity.pages.map { it.visibility })
        assertTrue(activity.pages[0] is WebView)

        // Tapping the first tab shows the notice page and hides the list, and pageIndex follows.
        activity.tabs.getChildAt(0).performClick()
        TestSdk.idle()
        assertEquals(listOf(View.VISIBLE, View.GONE), activity.pages.map { it.visibility })
        assertEquals(0, activity.pageIndex)
        // The offerwall menu has no native page; its empty fragment keeps tab n on fragment n.
        assertTrue(activity.showOfferwall())
        TestSdk.idle()
        assertEquals(listOf(false, false, true), activity.supportFragmentManager.fragments.map { !it.isHidden })

        // A frame page over the content; back closes it, and it outlives a recreation.
        activity.addView("frame", "https://news.test/frame")
        val frame = activity.findViewById<FrameLayout>(R.id.frameLayout_frameLayout)
        assertEquals(1, frame.childCount)
        controller.recreate()
        TestSdk.idle()
        val recreated = controller.get()
        val restored = recreated.findViewById<FrameLayout>(R.id.frameLayout_frameLayout)
        assertTrue(restored.getChildAt(0) is NewsV2FrameView)
        assertEquals(emptyList<String>(), events)
        // A back press removes the frame view rather than finishing the screen.
        @Suppress("DEPRECATION") recreated.onBackPressed()
        assertEquals(0, restored.childCount)

        // The "external" type starts an ACTION_VIEW intent for the URL instead of adding a view.
        recreated.addView("external", "https://news.test/out")
        assertEquals(Intent.ACTION_VIEW to "https://news.test/out", shadowOf(recreated).nextStartedActivity.let { it.action to it.dataString })
    }

    @Test fun bannerRowsStayCollapsedUntilDownloadedAndShowGiftAndBadgeIcons() {
        // The embedded bytes are written to a temporary .png file whose file URI serves as both
        // the gift icon URL and every banner image.
        val png = File.createTempFile("banner", ".png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }
        val image = png.toURI().toString()
        NewsV2Activity.navigation = Navigation(listOf(menu(2, "event", "native", "banner")), image)
        // Three banners: pid 1 with a gift badge, pid 2 with none, pid 3 with a "shutdown" badge.
        // Only pids 1 and 3 are in the downloaded map, so pid 2 counts as not downloaded.
        NewsV2Activity.bannerLists[2] = BannerList(JSONObject().put("banner", JSONArray()
            .put(banner(1, image, "gift")).put(banner(2, image)).put(banner(3, image, "shutdown"))))
        NewsV2Activity.downloadBannerList[1] = image
        NewsV2Activity.downloadBannerList[3] = image
        NewsV2Activity.giftPidList = arrayListOf(1)
        val activity = open("event").get()
        val list = activity.pages.single() as RecyclerView
        list.layOut()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Four rows: the three banners plus a last row holding the refresh button. The
        // undownloaded pid 2 row is laid out with zero height.
        assertEquals(4, rows.size)
        assertEquals(0, rows[1].measuredHeight)
        assertEquals(View.VISIBLE, rows[3].visibility)
        fun View.image(id: Int) = findViewById<android.widget.ImageView>(id)
        // The gift icon shows only for pid 1, the one in giftPidList. The badge icon is the gift
        // drawable for a "gift" badge and the time drawable for "shutdown".
        assertEquals(View.VISIBLE, rows[0].image(R.id.promotion_news_banner_item_gift_imageView).visibility)
        assertEquals(View.INVISIBLE, rows[2].image(R.id.promotion_news_banner_item_gift_imageView).visibility)
        assertEquals(listOf(R.drawable.promotion_news_v2_badge_gift_icon, R.drawable.promotion_news_v2_badge_time_icon),
            listOf(rows[0], rows[2]).map { shadowOf(it.image(R.id.promotion_news_banner_item_badge_icon_image).drawable).createdFromResId })

        // Refresh downloads the missing banner; the row shows once it is bound again.
        rows[3].image(R.id.refreshButton).performClick()
        TestSdk.await(5) { NewsV2Activity.downloadBannerList.containsKey(2) }
        rows[3].image(R.id.refreshButton).performClick()
        TestSdk.await(5) { list.layOut(); list.getChildAt(1).height > 0 }
        // Tapping the banner reports it to the listener, and its "frame" view_type opens a frame
        // view over the content.
        list.getChildAt(1).image(R.id.promotion_news_banner_item_imageView).performClick()
        assertEquals(listOf("banner 2"), events)
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.frameLayout_frameLayout).childCount)
    }

    @Test fun forceButtonReportsItsTypeAndClosesAndCloseButtonCloses() {
        NewsV2Activity.navigation = Navigation(listOf(menu(2, "event", "native", "banner")), "")
        val controller = open(null)
        val activity = controller.get()
        val force = activity.findViewById<View>(R.id.forceLayout)
        // Builds a down or up touch at (2, 2) inside the force bar.
        fun touch(action: Int) = force.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2f, 2f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // While pressed, the force button shows an animated vector drawable.
        assertTrue(activity.findViewById<android.widget.ImageView>(R.id.forceBtn).drawable is AnimatedVectorDrawableCompat)
        // Release reports the force key from Data ("news") and finishes. The "close" callback and
        // isShow going false come only on destroy.
        touch(MotionEvent.ACTION_UP)
        TestSdk.idle()
        assertEquals(listOf("force news"), events)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf("force news", "close"), events)
        assertFalse(NewsV2Activity.isShow)

        // Forced: no force bar; the close button closes.
        val forced = open(null, forced = true).get()
        assertEquals(View.INVISIBLE, forced.findViewById<View>(R.id.contentLayout_bottom).visibility)
        forced.findViewById<View>(R.id.frame_close_btn).performClick()
        assertTrue(forced.isFinishing)
    }

    private val results = ArrayList<ResultAPI>()
    private val listener = object : Promotion.PromotionViewListener {
        override fun onPromotionView(result: ResultAPI) { results += result }
    }

    /** The news screen the SDK started next, created. */
    private fun started(): ActivityController<NewsV2Activity> {
        // Polls up to five seconds for the intent the SDK started from the game activity, then
        // builds NewsV2Activity from that intent.
        var started: Intent? = null
        TestSdk.await(5) { shadowOf(game).nextStartedActivity?.also { started = it } != null }
        return open(null, intent = started!!)
    }

    /**
     * Port 0 lets the server take a free port. The finally block stops it even when the test body
     * fails.
     */
    private fun withServer(test: (GameServer) -> Unit) {
        val server = GameServer.start(0)
        try {
            test(server)
        } finally {
            server.stop()
        }
    }

    /**
     * An appId the server does not know makes showPromotion report PromotionServerResponseError
     * without opening the screen.
     */
    @Test fun promotionOpensTheScreenWithTheServersMenusAndBannersWhosePageLinksReachIt() = withServer { server ->
        Configuration.appId = "com.galvivo.nogame"
        Promotion.showPromotion(Promotion.PromotionWebviewType.NEWS, false, listener)
        TestSdk.await(5) { results.isNotEmpty() }
        assertEquals(ResultAPI.Code.PromotionServerResponseError, results.single().code)

        Configuration.appId = "com.galvivo.heroes"
        // The navigation request body carries the theme as "dark" and the appId. The static fields
        // then hold the server's menus, banners, gift pids and gift icon URL, with no banner image
        // downloaded yet.
        ConfigurationImpl.hiveTheme = ConfigurationImpl.HiveTheme.Dark
        Promotion.showPromotion(Promotion.PromotionWebviewType.NEWS, false, listener)
        val controller = started()
        assertEquals(listOf("dark", "com.galvivo.heroes"), server.bodies("/promotion/newsv2/navigation").last().let { b -> listOf("hive_theme", "appid").map { b.get(it) } })
        assertEquals("https://cdn.galvivo.test/heroes/gift_dark.png", NewsV2Activity.navigation!!.giftBoxIconUrl)
        assertEquals(listOf(1, 2, 4), NewsV2Activity.navigation!!.menuList!!.map { it.id })
        assertEquals(listOf(101, 105), NewsV2Activity.bannerLists[2]!!.bannerList.map { it.pid })
        assertEquals(listOf(101), NewsV2Activity.giftPidList)
        assertNotNull(NewsV2Activity.basePostData!!.getJSONObject("user"))
        assertTrue(NewsV2Activity.downloadBannerList.isEmpty())

        val activity = controller.get()
        // The server gives three menus and the screen opens on the first. Page 1 is the banner
        // list, where both banners collapse to zero height until downloaded and the third row is
        // the refresh row.
        assertEquals(3, activity.tabs.adapter!!.itemCount)
        assertEquals(0, activity.pageIndex)
        val list = activity.pages[1] as RecyclerView
        list.layOut()
        assertEquals(listOf(0, 0), (0..1).map { list.getChildAt(it).measuredHeight })
        assertEquals(View.VISIBLE, list.getChildAt(2).visibility)

        // A tapped banner is logged by its pid.
        list.getChildAt(0).findViewById<View>(R.id.promotion_news_banner_item_imageView).performClick()
        TestSdk.await(5) { server.bodies("/promotion/news_log_click").isNotEmpty() }
        assertTrue(JSONObject("""{"pid":101,"group_id":null,"is_adv_group":null}""").similar(server.bodies("/promotion/news_log_click").single().getJSONObject("promotion")))

        // The page's links: one opens a page over the screen, another closes the screen.
        val page = activity.pages[0] as WebView
        @Suppress("DEPRECATION") val client = shadowOf(page).webViewClient
        // The hivepromotion scheme is handled in-app: addview opens a frame view over the screen,
        // and back_button=n hides its back button. A plain https link is left to the WebView, and
        // close finishes the screen.
        assertTrue(client.shouldOverrideUrlLoading(page, "hivepromotion://addview?type=frame&back_button=n&url=https%3A%2F%2Fnews.test%2Fa"))
        val overlay = activity.findViewById<FrameLayout>(R.id.frameLayout_frameLayout).getChildAt(0) as NewsV2FrameView
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.newsV2View_backButton).visibility)
        assertFalse(client.shouldOverrideUrlLoading(page, "https://news.test/b"))
        assertTrue(client.shouldOverrideUrlLoading(page, "hivepromotion://close"))
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // Skipping the earlier error result, the one result left is the success reported when the
        // screen is destroyed.
        assertEquals(listOf(ResultAPI.SUCCESS), results.drop(1).map { it.errorCode })
    }

    @Test fun dontShowAgainTodayKeepsItClosedUnlessForcedAndTabMarksLastBetweenOpens() = withServer { server ->
        Configuration.appId = "com.galvivo.heroes"
        Promotion.showPromotion(Promotion.PromotionWebviewType.NEWS, false, listener)
        val controller = started()
        val activity = controller.get()
        // Lays the tab list out, then reads each tab's new-mark visibility in tab order.
        fun NewsV2Activity.newMarks() = tabs.let { tabs ->
            tabs.layOut()
            (0 until tabs.childCount).map { tabs.getChildAt(it).findViewById<View>(R.id.tabItem_newMark).visibility }
        }
        // Only the second tab is marked new at first, and tapping it clears the mark. The
        // offerwall link rebuilds the tabs, and the cleared mark survives that rebuild.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), activity.newMarks())
        activity.tabs.getChildAt(1).performClick()
        // The notice page's offerwall link rebuilds the tabs, which keep the tap.
        val page = activity.pages[0] as WebView
        @Suppress("DEPRECATION") assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "hivepromotion://offerwall"))
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), activity.newMarks())
        val force = activity.findViewById<View>(R.id.forceLayout)
        // A press and release on the force bar sets "don't show again today" and closes the
        // screen.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { force.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, 2f, 2f, 0)) }
        TestSdk.idle()
        controller.pause().stop().destroy()
        assertEquals(listOf(ResultAPI.SUCCESS), results.map { it.errorCode })

        // Not again today, unless forced.
        Promotion.showPromotion(Promotion.PromotionWebviewType.NEWS, false, listener)
        assertEquals(2, results.size)
        assertEquals(1, server.bodies("/promotion/newsv2/navigation").size)
        // Forced, the screen opens despite the flag, and the tab opened earlier is still not new.
        Promotion.showPromotion(Promotion.PromotionWebviewType.NEWS, true, listener)
        // The opened tab is no longer new, and the badge request carries when it was opened.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), started().get().newMarks())
        // The badge request's click_info includes an entry for menu 2 with an empty content_key.
        TestSdk.await(5) { server.bodies("/promotion/badge").size == 3 }
        val clicks = server.bodies("/promotion/badge").last().getJSONObject("promotion").getJSONArray("click_info")
        assertTrue((0 until clicks.length()).any { clicks.getJSONObject(it).let { c -> c.getString("dashboard_nav_id") == "2" && c.getString("content_key") == "" } })
    }
}
