package com.galvivo.iapv4.onestore

import android.app.Activity
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseClient
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IapCalls
import com.galvivo.iapv4.IapCalls.buy
import com.galvivo.iapv4.IapCalls.connect
import com.galvivo.iapv4.IapCalls.finish
import com.galvivo.iapv4.IapCalls.products
import com.galvivo.iapv4.IapCalls.restore
import com.galvivo.iapv4.IapCalls.restoreSubscription
import com.galvivo.iapv4.IapCalls.subscribe
import com.galvivo.iapv4.IapCalls.subscriptions
import com.galvivo.standalone.HiveLifecycle
import gameserver.GameServer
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
import java.util.Locale

/**
 * IAPV4 with OneStore, the market the IAP server stand-in lists in Korea (stubs/gameserver/iapv4.json); the
 * OneStore stand-in sells os_gem_100, os_gem_500, os_vip_month and os_vip_year.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV4OneStoreTest {
    private lateinit var server: GameServer
    private lateinit var activity: ActivityController<Activity>

    @Before fun start() {
        Locale.setDefault(Locale("ko", "KR"))
        TestSdk.start()
        server = GameServer.start(0)
        IAPV4.setUid("u1")
        PurchaseClient.products += listOf(store("os_gem_100", "inapp", 1200), store("os_gem_500", "inapp", 6000),
            store("os_vip_month", "subscription", 5500), store("os_vip_year", "subscription", 55000))
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After fun stop() {
        activity.pause().stop().destroy()
        server.stop()
        PurchaseClient.products.clear(); PurchaseClient.purchases.clear()
        PurchaseClient.paid = false; PurchaseClient.storeCode = "MKT_ONE"
        IAPV4Impl.selectedMarket = 0
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        Locale.setDefault(Locale.US)
    }

    private fun store(id: String, type: String, won: Int) = ProductDetail(JSONObject().put("productId", id).put("type", type)
        .put("price", won.toString()).put("priceCurrencyCode", "KRW").put("title", "store $id").toString())

    private fun ready() {
        assertEquals(ResultAPI.SUCCESS to listOf(IAPV4Type.ONESTORE), connect().get().let { it.first.errorCode to it.second })
        assertTrue(products().get().first.isSuccess && subscriptions().get().first.isSuccess)
    }

    private fun logs(api: String) = server.bodies("/iapv4").filter { it.optString("api") == api }

    @Test fun purchaseIsUnpaidUntilTheStoreIsPaidThenRestoredAndConsumed() {
        ready()
        assertEquals(IAPV4Type.ONESTORE, IAPV4.getSelectedMarket())
        assertEquals(listOf("os_gem_100" to 1200.0, "os_gem_500" to 5900.0), products().get().second!!.map { it.marketPid to it.price }.sortedBy { it.first })
        assertEquals(setOf("os_gem_100" to 1200.0, "os_gem_500" to 6000.0), logs("product").first().getJSONArray("market_product_list").let { list ->
            (0 until list.length()).map { list.getJSONObject(it).run { getString("product_id") to getDouble("price") } }.toSet() })
        assertEquals(listOf("os_vip_month", "os_vip_year"), subscriptions().get().second!!.map { it.marketPid }.sorted())

        assertEquals(ResultAPI.CANCELED to null, buy("os_gem_100", "p1").get().let { it.first.errorCode to it.second })
        PurchaseClient.paid = true
        val (result, receipt) = buy("os_gem_100", "p1").get()
        assertTrue(result.isSuccess)
        receipt as OneStoreReceipt
        assertEquals(listOf("os_gem_100", "p1", "MKT_ONE", false), listOf(receipt.productId, receipt.iapPayload, receipt.storeCode, receipt.isRestore))
        assertEquals(IAPV4.getAccountUuid(), JSONObject(receipt.purchaseData).getString("gameUserId"))
        with(logs("purchase").single()) {
            assertEquals(1, getInt("request_type"))
            assertEquals("MKT_ONE", getString("store_code"))
            assertEquals(receipt.orderId, JSONObject(JSONObject(getString("hiveiap_receipt")).getString("purchase_data")).getString("orderId"))
        }
        // Not consumed yet: OneStore says it is owned, and restore hands it back with its payload.
        assertEquals(ResultAPI.NEED_RESTORE, buy("os_gem_100").get().first.errorCode)
        val (restored, receipts) = restore().get()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("os_gem_100" to "p1"), receipts!!.map { it.product.marketPid to it.iapPayload })

        assertTrue(finish("os_gem_100").get().isSuccess)
        assertTrue(PurchaseClient.purchases.isEmpty())
        assertEquals(receipt.orderId, JSONObject(JSONObject(logs("post-purchase").single().getString("hiveiap_receipt"))
            .getString("purchase_data")).getString("orderId"))
        assertEquals(ResultAPI.NOT_OWNED to ResultAPI.Code.IAPV4OneStoreFinishFail, finish("os_gem_100").get().let { it.errorCode to it.code })
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().get().first.errorCode)
    }

    @Test fun aSubscriptionUpgradeReplacesTheOldOneAndFinishingAcknowledgesIt() {
        ready()
        PurchaseClient.paid = true
        assertTrue(subscribe("os_vip_month", payload = "s1").get().first.isSuccess)
        val (result, receipt) = subscribe("os_vip_year", "os_vip_month", "s2").get()
        assertTrue(result.isSuccess)
        assertEquals(listOf("os_vip_year"), PurchaseClient.purchases.map { it.productId })
        assertEquals(0, (receipt as OneStoreReceipt).acknowledgeState)

        assertTrue(finish("os_vip_year").get().isSuccess)
        assertTrue(PurchaseClient.purchases.single().isAcknowledged)
        val (restored, receipts) = restoreSubscription().get()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("os_vip_year" to "s2"), receipts!!.map { it.product.marketPid to it.iapPayload })
    }

    @Test fun purchasesTheStoreCannotTakeAreRefused() {
        ready()
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").get().first.errorCode)
        assertEquals(ResultAPI.INVALID_PARAM, subscribe("nope", "os_vip_month").get().first.errorCode)
        // A product the store does not sell cannot be finished.
        assertEquals(ResultAPI.RESPONSE_FAIL, finish("nope").get().errorCode)
    }

    @Test fun theGamesActivityEventsReachTheStore() {
        ready()
        // The activity ends: OneStore disconnects and needs a new connect.
        activity.pause().stop().destroy()
        assertFalse(OneStore.isInitialized)
        assertEquals(ResultAPI.RESPONSE_FAIL to ResultAPI.Code.IAPV4FailToRestore, restore().get().first.let { it.errorCode to it.code })

        // The game comes back: the connection is made again, with the market code the store has now.
        PurchaseClient.storeCode = "MKT_GLB"
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        IapCalls.waitUntil { restore().get().first.errorCode == ResultAPI.RESTORE_NOT_OWNED }
        PurchaseClient.paid = true
        assertEquals("MKT_GLB", (buy("os_gem_500").get().second as OneStoreReceipt).storeCode)
    }
}
