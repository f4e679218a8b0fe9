package com.galvivo.iapv4

import android.app.Activity
import android.os.Looper
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.standalone.HiveLifecycle
import gameserver.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Locale

/**
 * IAPV4 with one of the China stores: the device is in China without the Play Store, and the store is the one
 * selected before, which the IAP server stand-in lists first (stubs/gameserver/iapv4.json).
 */
abstract class ChinaStoreTest(private val type: IAPV4Type) {
    protected lateinit var server: GameServer
    protected lateinit var activity: ActivityController<Activity>

    @Before fun startChinaStore() {
        TestSdk.start()
        Locale.setDefault(Locale.CHINA)
        server = GameServer.start(0)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        IAPV4Impl.selectedMarket = type.value
    }

    @After fun stopChinaStore() {
        server.stop()
        IAPV4Impl.selectedMarket = 0
        IAPV4Impl.TransactionInfo.get().forEach { IAPV4Impl.TransactionInfo.remove(it) }
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        Locale.setDefault(Locale.US)
    }

    /** Runs the main looper (and its clock: vivo's restore waits 2 s) until the call answers. */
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5)
        }
    }

    protected fun connect() = await<Pair<ResultAPI, List<IAPV4Type>?>> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    protected fun products() = await<Pair<ResultAPI, List<IAPV4Product>?>> { done ->
        IAPV4.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) =
                done(result to iapV4ProductList)
        })
    }

    protected fun purchaseListener(done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
    }

    protected fun buy(pid: String, payload: String? = null) = await { IAPV4.purchase(pid, payload, purchaseListener(it)) }

    protected fun restore() = await<Pair<ResultAPI, List<IAPV4Receipt>?>> { done ->
        IAPV4.restore(object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapv4ReceiptList)
        })
    }

    protected fun finish(pid: String) = await<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }

    protected fun logs(api: String) = server.bodies("/iapv4").filter { it.optString("api") == api }

    /** The store's purchases kept for restore. */
    internal fun stored() = IAPV4Impl.TransactionInfo.get().filter { it.marketId == type.value }

    /** Connected to the store, with its products loaded; answers them. */
    protected fun ready(): List<IAPV4Product> {
        assertEquals(ResultAPI.SUCCESS to listOf(type), connect().let { it.first.errorCode to it.second })
        return products().also { assertEquals(ResultAPI.SUCCESS, it.first.errorCode) }.second!!
    }

    private companion object {
        val NONE = Any()
    }
}
