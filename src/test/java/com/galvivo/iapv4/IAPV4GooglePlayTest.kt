/*
 * Runs IAPV4 end to end with Google Play as the market, on top of StoreTestBase's SDK, IAP server
 * and activity. Before each test, the Play Store and Play Services packages are installed and four
 * products are posted to BillingClient. After each test, the billing state, Firebase events and
 * the HiveLifecycle flags are cleared. Tests call the base's connect, products, buy, finish and
 * restore helpers in that order. They then check, through logs, what the SDK sent the server at
 * each step: market, product, pre-purchase, purchase and post-purchase.
 */
package com.galvivo.iapv4

import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.provider.AnalyticsProviderFirebase
import com.galvivo.authv4.AuthV4Env
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.google.PlayStoreReceipt
import com.galvivo.standalone.HiveLifecycle
import com.google.firebase.analytics.FirebaseAnalytics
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
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/**
 * IAPV4 with Google Play: the IAP server stand-in lists the markets and products (stubs/gameserver/iapv4.json)
 * and takes the purchase logs; the Play Billing stand-in sells gem_100, gem_500, vip_month and vip_year.
 */
class IAPV4GooglePlayTest : StoreTestBase(IAPV4Type.GOOGLE_PLAYSTORE) {
    /**
     * The test application's analytics; its events list records what the SDK sent to Firebase.
     */
    private val fb get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())

    @Before fun playStore() {
        install("com.android.vending", 1)
        // Without com.android.vending the connect fails, as withoutPlayStoreNoMarketIsSelected
        // shows.
        install("com.google.android.gms", 99_000_000)
        // Store prices are in micros, so 1_490_000 is 1.49 USD. Product lists show the server's
        // own prices instead, such as 0.99 for gem_100.
        BillingClient.products += listOf(store("gem_100", "inapp", 1_490_000), store("gem_500", "inapp", 5_490_000),
            store("vip_month", "subs", 5_990_000), store("vip_year", "subs", 59_990_000))
    }

    @After fun resetPlayStore() {
        BillingClient.products.clear(); BillingClient.purchases.clear()
        BillingClient.paid = false; BillingClient.pending = false
        AnalyticsProviderFirebase.isEnable = false
        HiveLifecycle.hiveConfigProviders = null; HiveLifecycle.isSetup = false; HiveLifecycle.isStandAlone = true
        fb.events.clear()
    }

    /**
     * An inapp product carries its price in oneTimePurchaseOfferDetails, and a subs product in one
     * offer with token offer-<id> and one pricing phase. formattedPrice divides by 1e6, so
     * 1_490_000 shows as $1.49.
     */
    private fun store(id: String, type: String, micros: Long): ProductDetails {
        val price = JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "USD").put("formattedPrice", "$${micros / 1e6}")
        return ProductDetails(JSONObject().put("productId", id).put("type", type).put("name", "store $id").put("description", "d")
            .apply { if (type == "inapp") put("oneTimePurchaseOfferDetails", price) else put("subscriptionOfferDetails",
                org.json.JSONArray().put(JSONObject().put("offerIdToken", "offer-$id").put("pricingPhases", org.json.JSONArray().put(price)))) }
            .toString())
    }

    @Test fun marketConnectSelectsGooglePlayAndKeepsThePidListsOfAnUnchangedMarket() {
        // The server lists a Vietnamese store first; this build has no store for it.
        Locale.setDefault(Locale("vi", "VN"))
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
        // The first market log reports Play as available and sends a null market_id, since nothing
        // is cached yet.
        assertEquals(ResultAPI.SUCCESS to listOf(IAPV4Type.GOOGLE_PLAYSTORE), connect().let { it.first.errorCode to it.second })
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
        with(logs("market").single()) {
            assertTrue(optBoolean("google_play_available") && isNull("market_id"))
        }

        // Again: the cached update dates go along, the answer leaves the pid lists out, the cache fills them.
        assertTrue(connect().first.isSuccess)
        with(logs("market").last()) {
            // The second log sends the selected market_id and each market's cached update_date,
            // and the products still come back from the cache.
            assertEquals(2, getInt("market_id"))
            assertEquals(listOf(8 to "2025-01-10", 2 to "2025-03-01"), getJSONArray("markets").let { m ->
                (0 until m.length()).map { m.getJSONObject(it).getInt("market_id") to m.getJSONObject(it).getString("update_date") } })
        }
        assertEquals(listOf("gem_100", "gem_500"), products().second!!.map { it.marketPid })

        // The game's activity ends: the market hears it.
        activity.pause().stop().destroy()
        assertFalse(PlayStore.isInitialized)
    }

    @Test fun withoutPlayStoreNoMarketIsSelected() {
        packageManager.removePackage("com.android.vending")
        val (result, types) = connect()
        // With no Play Store, the connect answers NETWORK with IAPV4FailMarketConnect and no
        // types, and no market is selected.
        assertEquals(ResultAPI.NETWORK to ResultAPI.Code.IAPV4FailMarketConnect, result.errorCode to result.code)
        assertNull(types)
        assertFalse(logs("market").single().optBoolean("google_play_available"))
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
    }

    @Test fun productsCarryTheServersPricesAndTheStoresProduct() {
        assertTrue(connect().first.isSuccess)
        val (result, products) = products()
        assertTrue(result.isSuccess)
        // gem_new is on the server only: the store did not post it.
        assertEquals(listOf("gem_100" to 0.99, "gem_500" to 4.99), products!!.map { it.marketPid to it.price })
        assertEquals(1_490_000L, JSONObject(products[0].originalMarketJson).getLong("price_amount_micros"))
        assertEquals("consumable", logs("product").single().getString("market_pid_type"))

        // Unchanged on the server: the cached products answer the second call.
        assertEquals(products.map { it.marketPid }, products().second!!.map { it.marketPid })
        // The second product request sends the cached update_date.
        assertEquals("2025-03-02", logs("product").last().getString("update_date"))

        val subscriptions = subscriptions().second!!
        // Subscription display prices come from the server's price with the period appended.
        assertEquals(listOf("vip_month" to "$4.99/month", "vip_year" to "$49.99/year"), subscriptions.map { it.marketPid to it.displayPrice })
    }

    @Test fun marketProductInfoIsThePlayStoresOwn() {
        assertTrue(connect().first.isSuccess)
        // Play answers directly at its own prices, drops the unknown pid and sends no product log.
        // A null list gives INVALID_PARAM.
        val (result, products) = await { IAPV4.getMarketProductInfo(arrayListOf("gem_500", "vip_year", "nope"), productListener(it)) }
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem_500" to 5.49, "vip_year" to 59.99), products!!.map { it.marketPid to it.price })
        assertTrue(logs("product").isEmpty())
        assertEquals(ResultAPI.INVALID_PARAM, await { IAPV4.getMarketProductInfo(null, productListener(it)) }.first.errorCode)
    }

    @Test fun purchaseIsUnpaidUntilTheStoreIsPaid() {
        IAPV4.setUid("u1")
        ready(subscriptions = true)
        // Because paid is false, the purchase ends CANCELED with no receipt. Only the pre-purchase
        // log, carrying p1, reaches the server.
        assertEquals(ResultAPI.CANCELED to null, buy("gem_100", "p1").let { it.first.errorCode to it.second })
        assertEquals("p1", logs("pre-purchase").single().getString("iap_payload"))
        assertTrue(logs("purchase").isEmpty())

        BillingClient.paid = true
        val (result, receipt) = buy("gem_100", "p1")
        assertTrue(result.isSuccess)
        receipt as PlayStoreReceipt
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE to "p1", receipt.type to receipt.iapPayload)
        assertEquals(IAPV4.getAccountUuid(), receipt.obfuscatedAccountId)
        // bypassInfo is Base64 JSON holding market_id, request_type, payload and uid.
        with(JSONObject(String(Base64.decode(receipt.bypassInfo, Base64.NO_WRAP)))) {
            assertEquals(listOf(2, 1, "p1", "u1"), listOf(getInt("market_id"), getInt("request_type"), getString("iap_payload"), getString("uid")))
        }
        with(logs("purchase").single()) {
            assertEquals(1, getInt("request_type"))
            // purchase_data is a JSON string inside hiveiap_receipt, and its orderId matches the
            // receipt's.
            assertEquals(receipt.orderId, JSONObject(JSONObject(getString("hiveiap_receipt")).getString("purchase_data")).getString("orderId"))
        }
        // Not consumed yet: Play says it is owned.
        assertEquals(ResultAPI.NEED_RESTORE, buy("gem_100").first.errorCode)

        // An unknown pid, and a pending payment, give no receipt.
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        BillingClient.paid = false; BillingClient.pending = true
        // A pending payment gives IN_PROGRESS and sends no purchase log, so the count stays at
        // one.
        assertEquals(ResultAPI.IN_PROGRESS to null, buy("gem_500").let { it.first.errorCode to it.second })
        assertEquals(1, logs("purchase").size)
    }

    @Test fun aPurchaseAfterARestoredSetupIsTheRestoredPlayers() {
        // The last run's player, and a new process with only what Property kept.
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "v7"; accessToken = "t7" })
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        try {
            // The account is emptied after onSignIn, so setup has to restore v7 from storage and
            // sign in automatically.
            assertTrue(AuthV4Env.setup().isAutoSignIn)
            ready()
            BillingClient.paid = true
            val receipt = buy("gem_100").second as PlayStoreReceipt
            assertEquals(listOf("v7", "t7"), logs("purchase").single().let { listOf(it.getString("vid"), it.getString("vid_sessionkey")) })
            assertEquals(HiveLifecycle.HiveAccount().apply { vid = "v7" }.accountUuid, receipt.obfuscatedAccountId)
        } finally {
            // Reset runs even when an assertion fails, so the restored account doesn't reach later
            // tests.
            AuthV4Env.reset()
        }
    }

    @Test fun subscriptionPurchaseAndUpgradeReplaceTheOldOne() {
        ready(subscriptions = true)
        BillingClient.paid = true
        val param = IAPV4.IAPV4PurchaseParam.Builder().setMarketPid("vip_month").setIapPayload("s1").build()
        assertTrue(await { IAPV4.purchaseSubscription(param, purchaseListener(it)) }.first.isSuccess)
        val (result, receipt) = subscribe("vip_year", "vip_month", "s2")
        assertEquals("vip_year", (receipt as PlayStoreReceipt).productId)
        assertTrue(result.isSuccess)
        // Upgrading from vip_month leaves only vip_year among Play's purchases.
        assertEquals(listOf("vip_year"), BillingClient.purchases.map { it.products[0] })

        // Finishing a subscription acknowledges it: it stays owned.
        assertTrue(finish("vip_year").isSuccess)
        val (restored, receipts) = restoreSubscription()
        assertTrue(restored.isSuccess)
        // The restored subscription carries s2, the payload of its upgrade.
        assertEquals(listOf("vip_year" to "s2"), receipts!!.map { it.product.marketPid to it.iapPayload })
    }

    @Test fun voidPurchaseSendsNoLogs() {
        ready(subscriptions = true)
        BillingClient.paid = true
        val (result, receipt) = await { IAPV4.voidPurchase("gem_500", "v1", purchaseListener(it)) }
        assertTrue(result.isSuccess)
        assertEquals("gem_500", receipt!!.product.marketPid)
        // voidPurchase still returns a receipt but sends neither a pre-purchase nor a purchase
        // log.
        assertTrue(logs("pre-purchase").isEmpty() && logs("purchase").isEmpty())
    }

    @Test fun restoreHandsBackOwnedPurchasesWithTheirPayload() {
        ready(subscriptions = true)
        val (none, noReceipts) = restore()
        assertEquals(ResultAPI.RESTORE_NOT_OWNED to null, none.errorCode to noReceipts)

        BillingClient.paid = true
        buy("gem_500", "p7")
        // A later attempt, refused as the item is owned, tells the server another payload.
        buy("gem_500", "p8")
        val (result, receipts) = restore()
        assertTrue(result.isSuccess)
        // Play keeps no payload: the server hands back the one of the order.
        assertEquals(listOf("gem_500" to "p7"), receipts!!.map { it.product.marketPid to it.iapPayload })
        // The refused second attempt is logged with request_type 2. voidRestore below finds the
        // same receipt without logging.
        assertEquals(listOf(1, 2), logs("purchase").map { it.getInt("request_type") })

        assertEquals(1, await { IAPV4.voidRestore(restoreListener(it)) }.second!!.size)
        assertEquals(2, logs("purchase").size)
    }

    @Test fun transactionFinishConsumesLogsAndSendsRevenue() {
        // Setup with the Firebase section enables the provider, so finishing sends a purchase
        // event.
        HiveLifecycle.onSetupFinished(JSONObject(FIREBASE), null, "did1")
        ready(subscriptions = true)
        BillingClient.paid = true
        val receipt = buy("gem_100").second as PlayStoreReceipt
        assertTrue(finish("gem_100").isSuccess)
        // Finishing consumes gem_100 and logs post-purchase. The Firebase event carries the
        // server's 0.99 USD, and a second finish finds nothing owned.
        assertTrue(BillingClient.purchases.isEmpty())
        assertEquals(receipt.orderId, JSONObject(loggedReceipts("post-purchase").single().getString("purchase_data")).getString("orderId"))
        with(fb.events.single()) {
            assertEquals("purchase", name)
            assertEquals(listOf("0.99", "USD", receipt.orderId, "gem_100", "1", "0.99"),
                listOf("price", "currency", "order_id", "pid", "quantity", "revenue").map { params.getString(it) })
        }
        assertEquals(ResultAPI.NOT_OWNED, finish("gem_100").errorCode)

        buy("gem_100")
        // voidTransactionFinish consumes the purchase but sends no post-purchase log and no event,
        // so both counts stay at one.
        assertTrue(await { IAPV4.voidTransactionFinish("gem_100", finishListener(it)) }.isSuccess)
        assertTrue(BillingClient.purchases.isEmpty())
        assertEquals(1, logs("post-purchase").size)
        assertEquals(1, fb.events.size)
    }

    @Test fun transactionMultiFinishIndexesResultsLikeThePids() {
        ready(subscriptions = true)
        BillingClient.paid = true
        buy("gem_100"); buy("gem_500")
        // Results follow the order of the pids, with the unknown pid as NOT_OWNED; only the two
        // real purchases are logged.
        assertEquals(listOf(ResultAPI.SUCCESS, ResultAPI.NOT_OWNED, ResultAPI.SUCCESS), multiFinish("gem_100", "nope", "gem_500").map { it.errorCode })
        assertEquals(2, logs("post-purchase").size)
    }

    @Test fun aFailedPurchaseLogIsKeptAndSentAgainAtTheNextConnect() {
        HiveLifecycle.onSetupFinished(JSONObject(FIREBASE), null, "did1")
        ready(subscriptions = true)
        BillingClient.paid = true
        buy("gem_100")
        // With the server throwing, the post-purchase log fails. The finish still succeeds, and
        // the Firebase event waits.
        server.route("/iapv4") { throw JSONException("down") }
        assertTrue(finish("gem_100").isSuccess)
        assertTrue(fb.events.isEmpty())

        // Once the server is back, the next connect resends the kept log unchanged, and the event
        // follows.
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
        assertEquals(ResultAPI.NOT_SUPPORTED, restore().first.errorCode)
        assertTrue(server.received.isEmpty())

        assertTrue(connect().first.isSuccess)
        assertEquals(ResultAPI.NOT_SUPPORTED, await { IAPV4.showMarketSelection(marketListener(it)) }.first.errorCode)
        assertEquals(ResultAPI.NOT_SUPPORTED, await { IAPV4.getBalanceInfo(balanceListener(it)) }.first.errorCode)
        assertEquals(ResultAPI.NOT_SUPPORTED, await { IAPV4.showCharge(balanceListener(it)) }.first.errorCode)
    }

    @Test fun aPromotedPurchaseIsHandedOnce() {
        // Wraps checkPromotePurchase so its result and pid come back as one pair.
        val check = { await<Pair<ResultAPI, String>> { done ->
            IAPV4.checkPromotePurchase(object : IAPV4.IAPV4CheckPromotePurchaseListener {
                override fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String) = done(result to marketPid)
            })
        } }
        IAPV4.setPromotePurchaseMarketPid("gem_500")
        assertEquals(ResultAPI.SUCCESS to "gem_500", check().let { it.first.errorCode to it.second })
        // The promoted pid is handed out once; the next check gives INVALID_PARAM with an empty
        // pid.
        assertEquals(ResultAPI.INVALID_PARAM to "", check().let { it.first.errorCode to it.second })
    }

    private companion object {
        // The Firebase section of the game's hive_config.xml as setup reads it: the provider keeps the first it reads.
        const val FIREBASE = """{"firebase":{"event":[{"@name":"level_up","@value":"level_up"},{"@name":"purchase","@value":"purchase"}]}}"""
    }
}
