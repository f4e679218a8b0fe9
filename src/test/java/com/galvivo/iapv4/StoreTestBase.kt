package com.galvivo.iapv4

import android.app.Activity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * A store that the IAP server stand-in lists for the game's build of that store (its app id; see
 * stubs/gameserver/iapv4.json), and the IAPV4 calls its tests make: each runs the main looper until the call answers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTestBase(private val appId: String) {
    protected lateinit var server: GameServer
    protected lateinit var activity: ActivityController<Activity>

    @Before fun startStore() {
        TestSdk.start()
        server = GameServer.start(0)
        Configuration.appId = appId
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After fun stopStore() {
        server.stop()
        IAPV4Impl.selectedMarket = 0
        Configuration.appId = ""
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
    }

    protected fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var answer: Any? = NONE
        call { answer = it }
        waitUntil { answer !== NONE }
        @Suppress("UNCHECKED_CAST") return answer as T
    }

    protected fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            TestSdk.idle(); Thread.sleep(5)
        }
    }

    protected fun connect() = await<Pair<ResultAPI, List<IAPV4Type>?>> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    protected fun products(subscription: Boolean = false) = await<Pair<ResultAPI, List<IAPV4Product>?>> { done ->
        val listener = object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) = done(result to iapV4ProductList)
        }
        if (subscription) IAPV4.getSubscriptionProductInfo(listener) else IAPV4.getProductInfo(listener)
    }

    /** Connects to the store of the type and reads the server's consumables, which keep the store's own price of gem_100, 1.49. */
    protected fun connectAndReadProducts(type: IAPV4Type) {
        assertEquals(ResultAPI.SUCCESS to listOf(type), connect().let { it.first.errorCode to it.second })
        val consumables = products().second!!
        assertEquals(listOf("gem_100" to 0.99, "gem_500" to 4.99), consumables.map { it.marketPid to it.price })
        assertEquals(1.49, JSONObject(consumables[0].originalMarketJson).getDouble("price"), 0.0)
    }

    protected fun purchaseListener(done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
    }

    protected fun buy(pid: String, payload: String? = null) = await { IAPV4.purchase(pid, payload, purchaseListener(it)) }

    protected fun restore(subscription: Boolean = false) = await<Pair<ResultAPI, List<IAPV4Receipt>?>> { done ->
        val listener = object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapv4ReceiptList)
        }
        if (subscription) IAPV4.restoreSubscription(listener) else IAPV4.restore(listener)
    }

    protected fun finish(pid: String) = await<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }

    /** The bodies of the IAP server calls of an api, oldest first. */
    protected fun logs(api: String) = server.bodies("/iapv4").filter { it.optString("api") == api }

    /** The purchase logs' receipts, as the IAP server reads them. */
    protected fun loggedReceipts(api: String) = logs(api).map { JSONObject(it.getString("hiveiap_receipt")) }

    private companion object {
        val NONE = Any()
    }
}
