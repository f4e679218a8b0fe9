/*
 * Runs IAPV4 with Lebi, a store that pays from an account balance. Balance is charged through the
 * server's /lebi/charge endpoint. A purchase with enough balance completes at once; with too
 * little, it opens a charge dialog and then a charge web page, each in a HiveUiActivity built by
 * startedScreen, before buying. Tests sign in by replacing HiveLifecycle.account and set
 * LebiApis.paid; route overrides make the store's server fail. The After method clears
 * LebiStore.isPurchasing and LebiApis.paid, so a purchase left open does not block the next test.
 */
package com.galvivo.iapv4.lebi

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.R
import com.galvivo.ResultAPI
import com.galvivo.iapv4.StoreTestBase
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.ShadowPostingWebView
import gameserver.LebiApis
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

/**
 * IAPV4 with the Lebi store: the IAP server stand-in lists it for China (stubs/gameserver/iapv4.json); the Lebi
 * APIs (lebi.json) sell 60 gems for 6 and 300 for 30 Lebi; lebi_rich has charged 100 Lebi, others none.
 * The game is Lebi's build (its app id), for which the IAP server lists Lebi.
 */
@Config(shadows = [ShadowPostingWebView::class])
class IAPV4LebiTest : StoreTestBase(IAPV4Type.HIVE_LEBI, Locale.CHINA, "com.galvivo.sample.lebi") {
    @Before fun signedIn() {
        // lebi_rich is charged 100 with paid on, so purchases and products() start from a balance
        // of 100.
        signIn("lebi_rich")
        LebiApis.paid = true
        chargeOnThePage(100)
    }

    @After fun stopPurchasing() {
        // Without this, a purchase a test left open would keep answering IN_PROGRESS in the next
        // test.
        LebiStore.isPurchasing = false
        LebiApis.paid = false
    }

    private fun signIn(id: String?) {
        // A null id signs out, leaving uid, session key and vid all null.
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { uid = id; uidSession = id?.let { "s-$it" }; vid = id?.let { "v-$it" } }
    }

    private fun balance() = await { IAPV4.getBalanceInfo(balanceListener(it)) }.second

    /** The SDK screen the recent activity started, created. */
    private fun startedScreen(): ActivityController<HiveUiActivity> {
        // The SDK starts each screen from the recent activity, possibly after the calling method
        // returns, so this waits for the start.
        val from = shadowOf(HiveActivity.recentActivity)
        waitUntil { from.peekNextStartedActivity() != null }
        // setup() creates, starts and resumes the screen, so its views exist for the test.
        return Robolectric.buildActivity(HiveUiActivity::class.java, from.nextStartedActivity).setup()
    }

    /** What the player does on the charge page: charge amount Lebi; the page then goes to the URL answered. */
    private fun chargeOnThePage(amount: Int): String = HiveLifecycle.account.run {
        val body = JSONObject().put("uid", uid).put("sessionkey", uidSession).put("amount", amount)
        // Posts uid, session key and amount as JSON. The answer's "url" is where the page goes
        // after the charge; the WebView test uses it to end the page.
        JSONObject(String(Network.sync(Request("${server.base()}/lebi/charge", body = body.toString().toByteArray())).content!!)).getString("url")
    }

    @Test fun connectLoadsTheStoresProductsAndBalance() {
        assertEquals(ResultAPI.SUCCESS to listOf(IAPV4Type.HIVE_LEBI), connect().let { it.first.errorCode to it.second })
        assertEquals(IAPV4Type.HIVE_LEBI, IAPV4.getSelectedMarket())
        val (_, products, balance) = products()
        // Prices are the Lebi amounts, 6 and 30.
        assertEquals(listOf("lebi_gem_60" to 6.0, "lebi_gem_300" to 30.0), products!!.map { it.marketPid to it.price })
        assertEquals(100, balance)
        // The product log keeps the server's order, so index 1 is lebi_gem_300.
        assertEquals("lebi_gem_300", logs("product").single().getJSONArray("market_product_list").getJSONObject(1).getString("product_id"))
    }

    @Test fun enoughBalanceBuysAtOnceAndTheOrderIsRestoredUntilFinished() {
        ready()
        // A balance of 100 covers the cost of 6, so the purchase completes without a dialog and
        // leaves 94.
        val (result, receipt) = buy("lebi_gem_60", "p1")
        assertTrue(result.isSuccess)
        receipt as LebiStoreReceipt
        assertEquals(listOf(IAPV4Type.HIVE_LEBI, "LB00000001", "lebi_gem_60", "p1", false),
            listOf(receipt.type, receipt.tradeno, receipt.billItemId, receipt.iapPayload, receipt.isRestore))
        // 100 - 6 = 94.
        assertEquals(94, balance())
        assertEquals("LB00000001", loggedReceipts("purchase").single().getString("tradeno"))

        // Lebi can't report it again: restore hands back the stored order until it is finished.
        assertEquals(listOf("LB00000001" to "p1"), restore().second!!.map { (it as LebiStoreReceipt).tradeno to it.iapPayload })
        assertTrue(finish("lebi_gem_60").isSuccess)
        assertEquals(1, logs("post-purchase").size)
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
        // The order is already finished, so a second finish fails with IAPV4LebiFinishFail.
        assertEquals(ResultAPI.Code.IAPV4LebiFinishFail, finish("lebi_gem_60").code)

        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        // Two more purchases at 6 and 30 bring the balance from 94 to 58.
        buy("lebi_gem_60"); buy("lebi_gem_300")
        assertEquals(listOf(ResultAPI.SUCCESS, ResultAPI.RESPONSE_FAIL, ResultAPI.SUCCESS),
            multiFinish("lebi_gem_60", "nope", "lebi_gem_300").map { it.errorCode })
        assertEquals(3, logs("post-purchase").size)
        assertEquals(58, balance())
    }

    @Test fun tooLittleBalanceOpensTheChargeDialogAndBuysAfterTheCharge() {
        signIn("lebi_poor")
        LebiApis.paid = false
        // With paid false, this charge leaves the balance at 0, which the dialog then shows.
        chargeOnThePage(10)
        LebiApis.paid = true
        ready()
        val answers = ArrayList<Pair<ResultAPI, IAPV4Receipt?>>()
        IAPV4.purchase("lebi_gem_60", "p2", purchaseListener { answers += it })
        val dialogScreen = startedScreen()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Lebi balance: 0", dialog.findViewById<TextView>(R.id.hive_lebi_charge_balance).text.toString())
        // While the dialog is open, both another purchase and a restore answer IN_PROGRESS.
        assertEquals(ResultAPI.IN_PROGRESS, buy("lebi_gem_60").first.errorCode)
        assertEquals(ResultAPI.IN_PROGRESS, restore().first.errorCode)

        dialog.findViewById<View>(R.id.hive_lebi_charge_button).performClick()
        // The charge button finishes the dialog's screen; the charge page is then started from the
        // recent activity.
        assertTrue(dialogScreen.get().isFinishing)
        dialogScreen.pause().stop().destroy()
        val page = startedScreen().get()
        // The dialog's screen has gone, the purchase goes on on the page.
        assertEquals(ResultAPI.IN_PROGRESS, buy("lebi_gem_60").first.errorCode)
        val webView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val client = shadowOf(webView).webViewClient
        // The page's client keeps intent URLs for itself and lets the charge URL load in the
        // WebView. It takes over the URL answered after charging, which finishes the page and lets
        // the purchase go on. Charging 10 and then paying 6 leaves 4.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "${server.base()}/lebi/charge"))
        assertTrue(client.shouldOverrideUrlLoading(webView, chargeOnThePage(10)))
        assertTrue(page.isFinishing)
        val (result, receipt) = waitFor(answers)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("lebi_gem_60", (receipt as LebiStoreReceipt).billItemId)
        assertEquals(4, balance())

        // Not charging ends the purchase canceled.
        val (canceled) = await { IAPV4.purchase("lebi_gem_300", null, purchaseListener(it)).also {
            // Cancel in the dialog ends the purchase with IAPV4CancelPayment, and the balance
            // stays at 4.
            startedScreen(); ShadowDialog.getLatestDialog().findViewById<View>(R.id.hive_lebi_cancel_button).performClick()
        } }
        assertEquals(ResultAPI.Code.IAPV4CancelPayment, canceled.code)
        assertEquals(4, balance())
    }

    @Test fun aFailedBalanceEndsThePurchase() {
        signIn("lebi_poor")
        ready()
        val answers = ArrayList<Pair<ResultAPI, IAPV4Receipt?>>()
        IAPV4.purchase("lebi_gem_60", null, purchaseListener { answers += it })
        val dialogScreen = startedScreen()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.hive_lebi_charge_button).performClick()
        dialogScreen.pause().stop().destroy()
        val page = startedScreen()
        // The store's server fails while the charge page is open: the balance after it, and so the purchase, fail.
        server.route("/lebi") { throw JSONException("down") }
        page.get().finish()
        page.pause().stop().destroy()
        assertEquals(ResultAPI.Code.IAPV4LebiBalanceNetworkError, waitFor(answers).first.code)
        // The balance a purchase starts with fails the same way.
        assertEquals(ResultAPI.Code.IAPV4LebiBalanceNetworkError, buy("lebi_gem_60").first.code)
    }

    @Test fun showChargeReportsTheBalanceWhenThePageCloses() {
        ready()
        // A session key full of URL-reserved characters checks that the page's form is
        // URL-encoded; decoding the form gives the key back unchanged.
        HiveLifecycle.account.uidSession = "s+1/2=3&4"
        val answers = ArrayList<Pair<ResultAPI, Int>>()
        IAPV4.showCharge(balanceListener { answers += it })
        val page = startedScreen()
        assertTrue(page.get().intent.getBooleanExtra("hive_ui_clear_background", false))
        // The page's WebView posts the SDK's form to the server, which answers the account's page.
        val web = Shadow.extract<ShadowPostingWebView>(page.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // The test replays the WebView's POST to the server itself. For lebi_rich the server
        // answers result 0 and balance 100.
        val post = URL(web.postedUrl).openConnection() as HttpURLConnection
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        post.outputStream.use { it.write(web.postedData) }
        assertEquals(0 to 100, JSONObject(post.inputStream.reader().readText()).run { getInt("result") to getInt("balance") })
        val form = String(web.postedData!!).split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals("s+1/2=3&4", form["sessionkey"])
        // Closed (back) before the page ended: the server's balance is reported.
        page.get().finish()
        page.pause().stop().destroy()
        assertEquals(ResultAPI.SUCCESS to 100, waitFor(answers).let { it.first.errorCode to it.second })
    }

    @Test fun withoutASignInPurchaseAndShowChargeAskForOne() {
        signIn(null)
        ready()
        // Presses the positive button of the sign-in prompt; each call then ends with
        // IAPV4NeedSignIn.
        val signInNeeded = { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        val (purchase) = await { IAPV4.purchase("lebi_gem_60", null, purchaseListener(it)).also { startedScreen(); signInNeeded() } }
        val (charge, balance) = await { IAPV4.showCharge(balanceListener(it)).also { startedScreen(); signInNeeded() } }
        assertEquals(listOf(ResultAPI.INVALID_SESSION to ResultAPI.Code.IAPV4NeedSignIn, ResultAPI.INVALID_SESSION to ResultAPI.Code.IAPV4NeedSignIn),
            listOf(purchase, charge).map { it.errorCode to it.code })
        // Without a sign-in, the reported balance is 0.
        assertEquals(0, balance)
    }

    @Test fun aStoreServerFailureFailsTheConnect() {
        // Connect reads the Lebi server, so a failing server fails the connect, while the market
        // list it reports still holds Lebi.
        server.route("/lebi") { throw JSONException("down") }
        val (result, types) = connect()
        assertEquals(ResultAPI.NETWORK to ResultAPI.Code.IAPV4LebiInitializeNetworkError, result.errorCode to result.code)
        assertEquals(listOf(IAPV4Type.HIVE_LEBI), types)
    }
}
