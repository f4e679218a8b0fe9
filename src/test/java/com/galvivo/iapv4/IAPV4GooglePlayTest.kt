package com.galvivo.iapv4

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.analytics.provider.AnalyticsProviderFirebase
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.google.PlayStoreReceipt
import com.galvivo.standalone.HiveLifecycle
import com.google.firebase.analytics.FirebaseAnalytics
import gameserver.GameServer
import gameserver.IapApis
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Locale

/**
 * IAPV4 with Google Play: the IAP server stand-in lists the markets and products (stubs/gameserver/iapv4.json)
 * and takes the purchase logs; the Play Billing stand-in sells gem_100, gem_500, vip_month and vip_year.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV4GooglePlayTest {
    private lateinit var server: GameServer
    private lateinit var activity: ActivityController<Activity>
    private val app get() = RuntimeEnvironment.getApplication()
    private val fb get() = FirebaseAnalytics.getInstance(app)

    @Before fun start() {
        TestSdk.start()
        server = GameServer.start(0)
        install("com.android.vending", 1)
        install("com.google.android.gms", 99_000_000)
        BillingClient.products += listOf(store("gem_100", "inapp", 1_490_000), store("gem_500", "inapp", 5_490_000),
            store("vip_month", "subs", 5_990_000), store("vip_year", "subs", 59_990_000))
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After fun stop() {
        server.stop()
        BillingClient.products.clear(); BillingClient.purchases.clear()
        BillingClient.paid = false; BillingClient.pending = false
        IAPV4Impl.selectedMarket = 0
        AnalyticsProviderFirebase.isEnable = false
        HiveLifecycle.hiveConfigProviders = null; HiveLifecycle.isSetup = false; HiveLifecycle.isStandAlone = true
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        fb.events.clear()
        Locale.setDefault(Locale.US)
    }

    private fun install(name: String, version: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name; versionCode = version; applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
    })

    private fun store(id: String, type: String, micros: Long): ProductDetails {
        val price = JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "USD").put("formattedPrice", "$${micros / 1e6}")
        return ProductDetails(JSONObject().put("productId", id).put("type", type).put("name", "store $id").put("description", "d")
            .apply { if (type == "inapp") put("oneTimePurchaseOfferDetails", price) else put("subscriptionOfferDetails",
                org.json.JSONArray().put(JSONObject().put("offerIdToken", "offer-$id").put("pricingPhases", org.json.JSONArray().put(price)))) }
            .toString())
    }

    /** Runs the main looper until the call answers. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var answer: Any? = NONE
        call { answer = it }
        waitUntil { answer !== NONE }
        @Suppress("UNCHECKED_CAST") return answer as T
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            TestSdk.idle(); Thread.sleep(5)
        }
    }

    private fun connect() = await<Pair<ResultAPI, List<IAPV4Type>?>> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    private fun productListener(done: (Pair<ResultAPI, List<IAPV4Product>?>) -> Unit) = object : IAPV4.IAPV4ProductInfoListener {
        override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) =
            done(result to iapV4ProductList).also { assertEquals(0, balance) }
    }

    private fun purchaseListener(done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
    }

    private fun restoreListener(done: (Pair<ResultAPI, List<IAPV4Receipt>?>) -> Unit) = object : IAPV4.IAPV4RestoreListener {
        override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapv4ReceiptList)
    }

    private fun finishListener(done: (ResultAPI) -> Unit) = object : IAPV4.IAPV4TransactionFinishListener {
        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
    }

    private fun balanceListener(done: (ResultAPI) -> Unit) = object : IAPV4.IAPV4BalanceInfoListener {
        override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result)
    }

    /** Connected, with the consumable and subscription products loaded. */
    private fun ready() {
        assertTrue(connect().first.isSuccess)
        assertTrue(await { IAPV4.getProductInfo(productListener(it)) }.first.isSuccess)
        assertTrue(await { IAPV4.getSubscriptionProductInfo(productListener(it)) }.first.isSuccess)
    }

    private fun buy(pid: String, payload: String? = null) = await { IAPV4.purchase(pid, payload, purchaseListener(it)) }
    private fun finish(pid: String) = await { IAPV4.transactionFinish(pid, finishListener(it)) }
    private fun logs(api: String) = server.bodies("/iapv4").filter { it.optString("api") == api }

    @Test fun marketConnectSelectsGooglePlayAndKeepsThePidListsOfAnUnchangedMarket() {
        // The server lists a Vietnamese store first; this build has no store for it.
        Locale.setDefault(Locale("vi", "VN"))
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
        assertEquals(ResultAPI.SUCCESS to listOf(IAPV4Type.GOOGLE_PLAYSTORE), connect().let { it.first.errorCode to it.second })
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
        with(logs("market").single()) {
            assertTrue(optBoolean("google_play_available") && isNull("market_id"))
        }

        // Again: the cached update dates go along, the answer leaves the pid lists out, the cache fills them.
        assertTrue(connect().first.isSuccess)
        with(logs("market").last()) {
            assertEquals(2, getInt("market_id"))
            assertEquals(listOf(8 to "2025-01-10", 2 to "2025-03-01"), getJSONArray("markets").let { m ->
                (0 until m.length()).map { m.getJSONObject(it).getInt("market_id") to m.getJSONObject(it).getString("update_date") } })
        }
        assertEquals(listOf("gem_100", "gem_500"), await { IAPV4.getProductInfo(productListener(it)) }.second!!.map { it.marketPid })

        // The game's activity ends: the market hears it.
        activity.pause().stop().destroy()
        assertFalse(PlayStore.isInitialized)
    }

    @Test fun withoutPlayStoreNoMarketIsSelected() {
        shadowOf(app.packageManager).removePackage("com.android.vending")
        val (result, types) = connect()
        assertEquals(ResultAPI.NETWORK to ResultAPI.Code.IAPV4FailMarketConnect, result.errorCode to result.code)
        assertNull(types)
        assertFalse(logs("market").single().optBoolean("google_play_available"))
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
    }

    @Test fun productsCarryTheServersPricesAndTheStoresProduct() {
        assertTrue(connect().first.isSuccess)
        val (result, products) = await { IAPV4.getProductInfo(productListener(it)) }
        assertTrue(result.isSuccess)
        // gem_new is on the server only: the store did not post it.
        assertEquals(listOf("gem_100" to 0.99, "gem_500" to 4.99), products!!.map { it.marketPid to it.price })
        assertEquals(1_490_000L, JSONObject(products[0].originalMarketJson).getLong("price_amount_micros"))
        assertEquals("consumable", logs("product").single().getString("market_pid_type"))

        // Unchanged on the server: the cached products answer the second call.
        assertEquals(products.map { it.marketPid }, await { IAPV4.getProductInfo(productListener(it)) }.second!!.map { it.marketPid })
        assertEquals("2025-03-02", logs("product").last().getString("update_date"))

        val subscriptions = await { IAPV4.getSubscriptionProductInfo(productListener(it)) }.second!!
        assertEquals(listOf("vip_month" to "$4.99/month", "vip_year" to "$49.99/year"), subscriptions.map { it.marketPid to it.displayPrice })
    }

    @Test fun marketProductInfoIsThePlayStoresOwn() {
        assertTrue(connect().first.isSuccess)
        val (result, products) = await { IAPV4.getMarketProductInfo(arrayListOf("gem_500", "vip_year", "nope"), productListener(it)) }
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem_500" to 5.49, "vip_year" to 59.99), products!!.map { it.marketPid to it.price })
        assertTrue(logs("product").isEmpty())
        assertEquals(ResultAPI.INVALID_PARAM, await { IAPV4.getMarketProductInfo(null, productListener(it)) }.first.errorCode)
    }

    @Test fun purchaseIsUnpaidUntilTheStoreIsPaid() {
        IAPV4.setUid("u1")
        assertEquals("u1", HiveLifecycle.account.uid)
        ready()
        assertEquals(ResultAPI.CANCELED to null, buy("gem_100", "p1").let { it.first.errorCode to it.second })
        assertEquals("p1", logs("pre-purchase").single().getString("iap_payload"))
        assertTrue(logs("purchase").isEmpty())

        BillingClient.paid = true
        val (result, receipt) = buy("gem_100", "p1")
        assertTrue(result.isSuccess)
        receipt as PlayStoreReceipt
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE to "p1", receipt.type to receipt.iapPayload)
        assertEquals(IAPV4.getAccountUuid(), receipt.obfuscatedAccountId)
        with(JSONObject(String(Base64.decode(receipt.bypassInfo, Base64.NO_WRAP)))) {
            assertEquals(listOf(2, 1, "p1", "u1"), listOf(getInt("market_id"), getInt("request_type"), getString("iap_payload"), getString("uid")))
        }
        with(logs("purchase").single()) {
            assertEquals(1, getInt("request_type"))
            assertEquals(receipt.orderId, JSONObject(JSONObject(getString("hiveiap_receipt")).getString("purchase_data")).getString("orderId"))
        }
        // Not consumed yet: Play says it is owned.
        assertEquals(ResultAPI.NEED_RESTORE, buy("gem_100").first.errorCode)

        // An unknown pid, and a pending payment, give no receipt.
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        BillingClient.paid = false; BillingClient.pending = true
        assertEquals(ResultAPI.IN_PROGRESS to null, buy("gem_500").let { it.first.errorCode to it.second })
        assertEquals(1, logs("purchase").size)
    }

    @Test fun subscriptionPurchaseAndUpgradeReplaceTheOldOne() {
        ready()
        BillingClient.paid = true
        val param = IAPV4.IAPV4PurchaseParam.Builder().setMarketPid("vip_month").setIapPayload("s1").build()
        assertTrue(await { IAPV4.purchaseSubscription(param, purchaseListener(it)) }.first.isSuccess)
        val (result, receipt) = await { IAPV4.purchaseSubscriptionUpdate("vip_year", "vip_month", "s2", purchaseListener(it)) }
        assertEquals("vip_year", (receipt as PlayStoreReceipt).productId)
        assertTrue(result.isSuccess)
        assertEquals(listOf("vip_year"), BillingClient.purchases.map { it.products[0] })

        // Finishing a subscription acknowledges it: it stays owned.
        assertTrue(finish("vip_year").isSuccess)
        val (restored, receipts) = await { IAPV4.restoreSubscription(restoreListener(it)) }
        assertTrue(restored.isSuccess)
        assertEquals(listOf("vip_year" to "s2"), receipts!!.map { it.product.marketPid to it.iapPayload })
    }

    @Test fun voidPurchaseSendsNoLogs() {
        ready()
        BillingClient.paid = true
        val (result, receipt) = await { IAPV4.voidPurchase("gem_500", "v1", purchaseListener(it)) }
        assertTrue(result.isSuccess)
        assertEquals("gem_500", receipt!!.product.marketPid)
        assertTrue(logs("pre-purchase").isEmpty() && logs("purchase").isEmpty())
    }

    @Test fun restoreHandsBackOwnedPurchasesWithTheirPayload() {
        ready()
        val (none, noReceipts) = await { IAPV4.restore(restoreListener(it)) }
        assertEquals(ResultAPI.RESTORE_NOT_OWNED to null, none.errorCode to noReceipts)

        BillingClient.paid = true
        buy("gem_500", "p7")
        val (result, receipts) = await { IAPV4.restore(restoreListener(it)) }
        assertTrue(result.isSuccess)
        // Play keeps no payload: the server hands back the one of the pre-purchase.
        assertEquals(listOf("gem_500" to "p7"), receipts!!.map { it.product.marketPid to it.iapPayload })
        assertEquals(listOf(1, 2), logs("purchase").map { it.getInt("request_type") })

        assertEquals(1, await { IAPV4.voidRestore(restoreListener(it)) }.second!!.size)
        assertEquals(2, logs("purchase").size)
    }

    @Test fun transactionFinishConsumesLogsAndSendsRevenue() {
        HiveLifecycle.onSetupFinished(JSONObject(FIREBASE), null, "did1")
        ready()
        BillingClient.paid = true
        val receipt = buy("gem_100").second as PlayStoreReceipt
        assertTrue(finish("gem_100").isSuccess)
        assertTrue(BillingClient.purchases.isEmpty())
        assertEquals(receipt.orderId, JSONObject(JSONObject(logs("post-purchase").single().getString("hiveiap_receipt"))
            .getString("purchase_data")).getString("orderId"))
        with(fb.events.single()) {
            assertEquals("fb_buy", name)
            assertEquals(listOf("0.99", "USD", receipt.orderId, "gem_100", "1", "0.99"),
                listOf("price", "currency", "order_id", "pid", "quantity", "revenue").map { params.getString(it) })
        }
        assertEquals(ResultAPI.NOT_OWNED, finish("gem_100").errorCode)

        buy("gem_100")
        assertTrue(await { IAPV4.voidTransactionFinish("gem_100", finishListener(it)) }.isSuccess)
        assertTrue(BillingClient.purchases.isEmpty())
        assertEquals(1, logs("post-purchase").size)
        assertEquals(1, fb.events.size)
    }

    @Test fun transactionMultiFinishIndexesResultsLikeThePids() {
        ready()
        BillingClient.paid = true
        buy("gem_100"); buy("gem_500")
        val results = await<List<ResultAPI>> { done ->
            IAPV4.transactionMultiFinish(arrayListOf("gem_100", "nope", "gem_500"), object : IAPV4.IAPV4TransactionMultiFinishListener {
                override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList)
            })
        }
        assertEquals(listOf(ResultAPI.SUCCESS, ResultAPI.NOT_OWNED, ResultAPI.SUCCESS), results.map { it.errorCode })
        assertEquals(2, logs("post-purchase").size)
    }

    @Test fun aFailedPurchaseLogIsKeptAndSentAgainAtTheNextConnect() {
        HiveLifecycle.onSetupFinished(JSONObject(FIREBASE), null, "did1")
        ready()
        BillingClient.paid = true
        buy("gem_100")
        server.route("/iapv4") { throw JSONException("down") }
        assertTrue(finish("gem_100").isSuccess)
        assertTrue(fb.events.isEmpty())

        IapApis.register(server)
        assertTrue(connect().first.isSuccess)
        waitUntil { fb.events.isNotEmpty() }
        assertEquals(2, logs("post-purchase").size)
        assertEquals(logs("post-purchase")[0].toString(), logs("post-purchase")[1].toString())

        // Taken: not sent a third time.
        assertTrue(connect().first.isSuccess)
        assertEquals(2, logs("post-purchase").size)
    }

    @Test fun callsOffTheMarketAnswerNotSupported() {
        // Before a connect every call goes to NotSupportMarket.
        assertEquals(ResultAPI.NOT_SUPPORTED, buy("gem_100", "p").first.errorCode)
        assertEquals(ResultAPI.NOT_SUPPORTED, await { IAPV4.restore(restoreListener(it)) }.first.errorCode)
        assertTrue(server.received.isEmpty())

        assertTrue(connect().first.isSuccess)
        assertEquals(ResultAPI.NOT_SUPPORTED, await<ResultAPI> { done ->
            IAPV4.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result)
            })
        }.errorCode)
        assertEquals(ResultAPI.NOT_SUPPORTED, await { IAPV4.getBalanceInfo(balanceListener(it)) }.errorCode)
        assertEquals(ResultAPI.NOT_SUPPORTED, await { IAPV4.showCharge(balanceListener(it)) }.errorCode)
    }

    @Test fun aPromotedPurchaseIsHandedOnce() {
        val check = { await<Pair<ResultAPI, String>> { done ->
            IAPV4.checkPromotePurchase(object : IAPV4.IAPV4CheckPromotePurchaseListener {
                override fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String) = done(result to marketPid)
            })
        } }
        IAPV4.setPromotePurchaseMarketPid("gem_500")
        assertEquals(ResultAPI.SUCCESS to "gem_500", check().let { it.first.errorCode to it.second })
        assertEquals(ResultAPI.INVALID_PARAM to "", check().let { it.first.errorCode to it.second })
    }

    private companion object {
        val NONE = Any()
        // The same Firebase events as AnalyticsImplTest's: the provider keeps the first it reads.
        const val FIREBASE = """{"firebase":{"events":[{"Event":[{"Name":"level_up","Value":"fb_level"},{"Name":"purchase","Value":" fb_buy "}]}]}}"""
    }
}
