package com.galvivo.iapv4.lebi

import android.app.Activity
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
import com.galvivo.TestSdk
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import gameserver.GameServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/**
 * IAPV4 with the Lebi store: the IAP server stand-in lists it for China (stubs/gameserver/iapv4.json); the Lebi
 * APIs (lebi.json) sell 60 gems for 6 and 300 for 30 Lebi, and lebi_rich opens with 100 Lebi, others with none.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV4LebiTest {
    private lateinit var server: GameServer

    @Before fun start() {
        TestSdk.start()
        server = GameServer.start(0)
        Locale.setDefault(Locale.CHINA)
        // Lebi is the store selected before, which the IAP server lists first among China's stores.
        IAPV4Impl.selectedMarket = IAPV4.IAPV4Type.HIVE_LEBI.value
        Robolectric.buildActivity(Activity::class.java).setup()
        signIn("lebi_rich")
    }

    @After fun stop() {
        server.stop()
        Locale.setDefault(Locale.US)
        IAPV4Impl.selectedMarket = 0
        IAPV4Impl.TransactionInfo.get().forEach { IAPV4Impl.TransactionInfo.remove(it) }
        LebiStore.isPurchasing = false
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
    }

    private fun signIn(id: String?) {
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { uid = id; uidSession = id?.let { "s-$it" }; vid = id?.let { "v-$it" } }
    }

    /** Runs the main looper until done. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            TestSdk.idle(); Thread.sleep(5)
        }
    }

    private fun <T> waitFor(answers: List<T>): T = waitUntil { answers.isNotEmpty() }.let { answers.single() }

    private fun <T> await(call: ((T) -> Unit) -> Unit): T = ArrayList<T>().let { answers -> call { answers += it }; waitFor(answers) }

    private fun purchaseListener(done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
    }

    private fun balanceListener(done: (Pair<ResultAPI, Int>) -> Unit) = object : IAPV4.IAPV4BalanceInfoListener {
        override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result to balance)
    }

    private fun connect() = await<ResultAPI> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) =
                done(result).also { assertEquals(listOf(IAPV4Type.HIVE_LEBI), iapV4TypeList) }
        })
    }

    private fun products() = await<Pair<List<IAPV4.IAPV4Product>?, Int>> { done ->
        IAPV4.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) =
                done(iapV4ProductList to balance)
        })
    }

    private fun ready() {
        assertTrue(connect().isSuccess)
        products()
    }
    private fun balance() = await { IAPV4.getBalanceInfo(balanceListener(it)) }.second
    private fun buy(pid: String, payload: String? = null) = await { IAPV4.purchase(pid, payload, purchaseListener(it)) }
    private fun restore() = await<Pair<ResultAPI, List<IAPV4Receipt>?>> { done ->
        IAPV4.restore(object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapv4ReceiptList)
        })
    }
    private fun finish(pid: String) = await<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }
    private fun iapLogs(api: String) = server.bodies("/iapv4").filter { it.optString("api") == api }

    /** The SDK screen the recent activity started, created. */
    private fun startedScreen(): ActivityController<HiveUiActivity> {
        val from = shadowOf(HiveActivity.recentActivity)
        waitUntil { from.peekNextStartedActivity() != null }
        return Robolectric.buildActivity(HiveUiActivity::class.java, from.nextStartedActivity).setup()
    }

    /** What the player does on the charge page: charge amount Lebi; the page then goes to the URL answered. */
    private fun chargeOnThePage(amount: Int): String = HiveLifecycle.account.run {
        val body = JSONObject().put("uid", uid).put("sessionkey", uidSession).put("amount", amount)
        JSONObject(String(Network.sync(Request("${server.base()}/lebi/charge", body = body.toString().toByteArray())).content!!)).getString("url")
    }

    @Test fun connectLoadsTheStoresProductsAndBalance() {
        assertTrue(connect().isSuccess)
        assertEquals(IAPV4Type.HIVE_LEBI, IAPV4.getSelectedMarket())
        val (products, balance) = products()
        assertEquals(listOf("lebi_gem_60" to 6.0, "lebi_gem_300" to 30.0), products!!.map { it.marketPid to it.price })
        assertEquals(100, balance)
        assertEquals("lebi_gem_300", iapLogs("product").single().getJSONArray("market_product_list").getJSONObject(1).getString("product_id"))

        IAPV4.setWechatAppId("wx1"); IAPV4.setWechatPaymentKey(null)
        assertEquals("wx1" to "", IAPV4.getWechatAppId() to IAPV4.getWechatPaymentKey())
        IAPV4.setWechatAppId(null)
    }

    @Test fun enoughBalanceBuysAtOnceAndTheOrderIsRestoredUntilFinished() {
        ready()
        val (result, receipt) = buy("lebi_gem_60", "p1")
        assertTrue(result.isSuccess)
        receipt as LebiStoreReceipt
        assertEquals(listOf(IAPV4Type.HIVE_LEBI, "LB00000001", "lebi_gem_60", "p1", false),
            listOf(receipt.type, receipt.tradeno, receipt.billItemId, receipt.iapPayload, receipt.isRestore))
        assertEquals(94, balance())
        assertEquals("LB00000001", JSONObject(iapLogs("purchase").single().getString("hiveiap_receipt")).getString("tradeno"))

        // Lebi can't report it again: restore hands back the stored order until it is finished.
        assertEquals(listOf("LB00000001" to "p1"), restore().second!!.map { (it as LebiStoreReceipt).tradeno to it.iapPayload })
        assertTrue(finish("lebi_gem_60").isSuccess)
        assertEquals(1, iapLogs("post-purchase").size)
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
        assertEquals(ResultAPI.Code.IAPV4LebiFinishFail, finish("lebi_gem_60").code)

        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        buy("lebi_gem_60"); buy("lebi_gem_300")
        val results = await<List<ResultAPI>> { done ->
            IAPV4.transactionMultiFinish(arrayListOf("lebi_gem_60", "nope", "lebi_gem_300"), object : IAPV4.IAPV4TransactionMultiFinishListener {
                override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList)
            })
        }
        assertEquals(listOf(ResultAPI.SUCCESS, ResultAPI.RESPONSE_FAIL, ResultAPI.SUCCESS), results.map { it.errorCode })
        assertEquals(3, iapLogs("post-purchase").size)
        assertEquals(58, balance())
    }

    @Test fun tooLittleBalanceOpensTheChargeDialogAndBuysAfterTheCharge() {
        signIn("lebi_poor")
        ready()
        val answers = ArrayList<Pair<ResultAPI, IAPV4Receipt?>>()
        IAPV4.purchase("lebi_gem_60", "p2", purchaseListener { answers += it })
        val dialogScreen = startedScreen().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Lebi balance: 0", dialog.findViewById<TextView>(R.id.hive_lebi_charge_balance).text.toString())
        assertEquals(ResultAPI.IN_PROGRESS, buy("lebi_gem_60").first.errorCode)
        assertEquals(ResultAPI.IN_PROGRESS, restore().first.errorCode)

        dialog.findViewById<View>(R.id.hive_lebi_charge_button).performClick()
        assertTrue(dialogScreen.isFinishing)
        val page = startedScreen().get()
        val webView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val client = shadowOf(webView).webViewClient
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
            startedScreen(); ShadowDialog.getLatestDialog().findViewById<View>(R.id.hive_lebi_cancel_button).performClick()
        } }
        assertEquals(ResultAPI.Code.IAPV4CancelPayment, canceled.code)
        assertEquals(4, balance())
    }

    @Test fun showChargeReportsTheBalanceWhenThePageCloses() {
        ready()
        val answers = ArrayList<Pair<ResultAPI, Int>>()
        IAPV4.showCharge(balanceListener { answers += it })
        val page = startedScreen()
        assertTrue(page.get().intent.getBooleanExtra("hive_ui_clear_background", false))
        // Closed (back) before the page ended: the server's balance is reported.
        page.get().finish()
        page.pause().stop().destroy()
        assertEquals(ResultAPI.SUCCESS to 100, waitFor(answers).let { it.first.errorCode to it.second })
        // The destroy reached the store too.
        assertFalse(LebiStore.isInitialized)
    }

    @Test fun withoutASignInPurchaseAndShowChargeAskForOne() {
        signIn(null)
        ready()
        val signInNeeded = { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        val (purchase) = await { IAPV4.purchase("lebi_gem_60", null, purchaseListener(it)).also { startedScreen(); signInNeeded() } }
        val (charge, balance) = await { IAPV4.showCharge(balanceListener(it)).also { startedScreen(); signInNeeded() } }
        assertEquals(listOf(ResultAPI.INVALID_SESSION to ResultAPI.Code.IAPV4NeedSignIn, ResultAPI.INVALID_SESSION to ResultAPI.Code.IAPV4NeedSignIn),
            listOf(purchase, charge).map { it.errorCode to it.code })
        assertEquals(0, balance)
    }

    @Test fun aStoreServerFailureFailsTheConnect() {
        server.route("/lebi") { throw JSONException("down") }
        val result = connect()
        assertEquals(ResultAPI.NETWORK to ResultAPI.Code.IAPV4LebiInitializeNetworkError, result.errorCode to result.code)
    }
}
