package com.galvivo.iapv4

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A test of IAPV4 with the store of type: the SDK started, the IAP server stand-in (stubs/gameserver/iapv4.json), the
 * game's activity, and the IAPV4 calls the tests make, each running the main looper until the call answers. The server
 * lists the store for the device's locale or for the game's build of that store (appId). With a clock, the main
 * looper's clock runs on while waiting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTestBase(
    protected val type: IAPV4Type,
    private val locale: Locale = Locale.US,
    private val appId: String = "",
    private val clock: Duration? = null,
) {
    protected lateinit var server: GameServer
    protected lateinit var activity: ActivityController<Activity>
    protected val packageManager get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    @Before fun startStore() {
        Locale.setDefault(locale)
        TestSdk.start()
        server = GameServer.start(0)
        Configuration.appId = appId
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After fun stopStore() {
        server.stop()
        IAPV4Impl.selectedMarket = 0
        IAPV4Impl.TransactionInfo.get().forEach { IAPV4Impl.TransactionInfo.remove(it) }
        Configuration.appId = ""
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        Locale.setDefault(Locale.US)
    }

    protected fun install(name: String, version: Int = 0) = packageManager.installPackage(PackageInfo().apply {
        packageName = name; versionCode = version; applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
    })

    protected fun waitUntil(seconds: Long = 10, done: () -> Boolean) =
        TestSdk.await(seconds, { if (clock == null) TestSdk.idle() else shadowOf(Looper.getMainLooper()).idleFor(clock) }, done)

    /** Runs the main looper until an answer is in answers; answers it, the only one. */
    protected fun <T> waitFor(answers: List<T>, seconds: Long = 10): T {
        waitUntil(seconds) { answers.isNotEmpty() }
        return answers.single()
    }

    /** Makes the call, which hands its answer to the function it is given, and waits for the answer. */
    protected fun <T> await(seconds: Long = 10, call: ((T) -> Unit) -> Unit): T =
        CopyOnWriteArrayList<T>().let { answers -> call { answers += it }; waitFor(answers, seconds) }

    protected fun marketListener(done: (Pair<ResultAPI, List<IAPV4Type>?>) -> Unit) = object : IAPV4.IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
    }

    /** The products with the balance, which only Lebi keeps: every other store answers 0. */
    protected fun productListener(done: (Triple<ResultAPI, List<IAPV4Product>?, Int>) -> Unit) = object : IAPV4.IAPV4ProductInfoListener {
        override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
            done(Triple(result, iapV4ProductList, balance))
            if (type != IAPV4Type.HIVE_LEBI) assertEquals(0, balance)
        }
    }

    protected fun purchaseListener(done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
    }

    protected fun restoreListener(done: (Pair<ResultAPI, List<IAPV4Receipt>?>) -> Unit) = object : IAPV4.IAPV4RestoreListener {
        override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapv4ReceiptList)
    }

    protected fun finishListener(done: (ResultAPI) -> Unit) = object : IAPV4.IAPV4TransactionFinishListener {
        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
    }

    protected fun balanceListener(done: (Pair<ResultAPI, Int>) -> Unit) = object : IAPV4.IAPV4BalanceInfoListener {
        override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result to balance)
    }

    // The calls that take a then run it after the call is made, before the wait: what the store's SDK or screen does meanwhile.
    protected fun connect(then: () -> Unit = {}) = await { IAPV4.marketConnect(marketListener(it)); then() }
    protected fun products() = await { IAPV4.getProductInfo(productListener(it)) }
    protected fun subscriptions() = await { IAPV4.getSubscriptionProductInfo(productListener(it)) }
    protected fun buy(pid: String, payload: String? = null, then: () -> Unit = {}) =
        await { IAPV4.purchase(pid, payload, purchaseListener(it)); then() }
    protected fun subscribe(pid: String, oldPid: String? = null, payload: String? = null, then: () -> Unit = {}) =
        await { IAPV4.purchaseSubscriptionUpdate(pid, oldPid, payload, purchaseListener(it)); then() }
    protected fun restore(then: () -> Unit = {}) = await { IAPV4.restore(restoreListener(it)); then() }
    protected fun restoreSubscription() = await { IAPV4.restoreSubscription(restoreListener(it)) }
    protected fun finish(pid: String, then: () -> Unit = {}) = await { IAPV4.transactionFinish(pid, finishListener(it)); then() }

    protected fun multiFinish(vararg pids: String) = await<List<ResultAPI>> { done ->
        IAPV4.transactionMultiFinish(arrayListOf(*pids), object : IAPV4.IAPV4TransactionMultiFinishListener {
            override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList)
        })
    }

    /** Connected to the store, with its products (and, when asked, its subscriptions) loaded; answers the products. */
    protected fun ready(subscriptions: Boolean = false, connecting: () -> Unit = {}): List<IAPV4Product> {
        assertEquals(ResultAPI.SUCCESS to listOf(type), connect(connecting).let { it.first.errorCode to it.second })
        val (result, products) = products()
        assertTrue(result.isSuccess)
        if (subscriptions) assertTrue(subscriptions().first.isSuccess)
        return products!!
    }

    /** Ready, with the server's consumables, which keep the store's own price of gem_100, 1.49. */
    protected fun connectAndReadProducts() {
        val consumables = ready()
        assertEquals(listOf("gem_100" to 0.99, "gem_500" to 4.99), consumables.map { it.marketPid to it.price })
        assertEquals(1.49, JSONObject(consumables[0].originalMarketJson).getDouble("price"), 0.0)
    }

    /** The bodies of the IAP server calls of an api, oldest first. */
    protected fun logs(api: String) = server.bodies("/iapv4").filter { it.optString("api") == api }

    /** The purchase logs' receipts, as the IAP server reads them. */
    protected fun loggedReceipts(api: String) = logs(api).map { JSONObject(it.getString("hiveiap_receipt")) }

    /** The store's purchases kept for restore. */
    internal fun stored() = IAPV4Impl.TransactionInfo.get().filter { it.marketId == type.value }
}

/**
 * One of the China stores: the device is in China without the Play Store, and the game is the store's build (appId),
 * for which the IAP server lists that store. The main looper's clock runs while waiting: vivo's restore waits 2 s.
 */
abstract class ChinaStoreTest(type: IAPV4Type, appId: String) : StoreTestBase(type, Locale.CHINA, appId, clock = Duration.ofMillis(100))
