/*
 * Runs IAPV4 against OneStore with a Korean locale, with the store's state held in static
 * PurchaseClient fields that each test sets directly. The @Before method sets the uid and lists
 * four products. Tests then switch PurchaseClient.paid on to let payments through and change
 * storeCode to alter the market code that receipts carry. Because those fields outlive a test, the
 * @After method destroys the activity, empties the product and purchase lists and puts paid and
 * storeCode back.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseClient
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.StoreTestBase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.util.Locale

/**
 * IAPV4 with OneStore, the market the IAP server stand-in lists in Korea (stubs/gameserver/iapv4.json); the
 * OneStore stand-in sells os_gem_100, os_gem_500, os_vip_month and os_vip_year.
 */
class IAPV4OneStoreTest : StoreTestBase(IAPV4Type.ONESTORE, Locale("ko", "KR")) {
    @Before fun oneStore() {
        IAPV4.setUid("u1")
        // Two products are type inapp and two are subscription, and that type decides which of
        // products() and subscriptions() lists each one.
        PurchaseClient.products += listOf(store("os_gem_100", "inapp", 1200), store("os_gem_500", "inapp", 6000),
            store("os_vip_month", "subscription", 5500), store("os_vip_year", "subscription", 55000))
    }

    @After fun stopOneStore() {
        // Destroying the activity disconnects OneStore, as the last test asserts, so the next test
        // starts without a live connection.
        activity.pause().stop().destroy()
        PurchaseClient.products.clear(); PurchaseClient.purchases.clear()
        // MKT_ONE is the market code the first test expects on a receipt, so every test starts
        // from it.
        PurchaseClient.paid = false; PurchaseClient.storeCode = "MKT_ONE"
    }

    /**
     * The price is put in as a string of whole won with currency KRW, so 1200 becomes the detail's
     * price "1200".
     */
    private fun store(id: String, type: String, won: Int) = ProductDetail(JSONObject().put("productId", id).put("type", type)
        .put("price", won.toString()).put("priceCurrencyCode", "KRW").put("title", "store $id").toString())

    @Test fun purchaseIsUnpaidUntilTheStoreIsPaidThenRestoredAndConsumed() {
        ready(subscriptions = true)
        assertEquals(IAPV4Type.ONESTORE, IAPV4.getSelectedMarket())
        // products() returns only the two inapp items, and os_gem_500 comes back at 5900 although
        // the store detail says 6000, so the returned price is not copied from the store.
        assertEquals(listOf("os_gem_100" to 1200.0, "os_gem_500" to 5900.0), products().second!!.map { it.marketPid to it.price }.sortedBy { it.first })
        // The product log carries the store's own prices, 6000 for os_gem_500, unlike the list
        // returned to the game.
        assertEquals(setOf("os_gem_100" to 1200.0, "os_gem_500" to 6000.0), logs("product").first().getJSONArray("market_product_list").let { list ->
            (0 until list.length()).map { list.getJSONObject(it).run { getString("product_id") to getDouble("price") } }.toSet() })
        assertEquals(listOf("os_vip_month", "os_vip_year"), subscriptions().second!!.map { it.marketPid }.sorted())

        // With paid still false, the store declines the payment, which comes back as CANCELED with
        // no receipt.
        assertEquals(ResultAPI.CANCELED to null, buy("os_gem_100", "p1").let { it.first.errorCode to it.second })
        PurchaseClient.paid = true
        val (result, receipt) = buy("os_gem_100", "p1")
        assertTrue(result.isSuccess)
        receipt as OneStoreReceipt
        assertEquals(listOf("os_gem_100", "p1", "MKT_ONE", false), listOf(receipt.productId, receipt.iapPayload, receipt.storeCode, receipt.isRestore))
        // The purchase data sent to the store carries the account uuid as gameUserId.
        assertEquals(IAPV4.getAccountUuid(), JSONObject(receipt.purchaseData).getString("gameUserId"))
        with(logs("purchase").single()) {
            assertEquals(1, getInt("request_type"))
            assertEquals("MKT_ONE", getString("store_code"))
            // hiveiap_receipt is a JSON string whose purchase_data is itself a JSON string, so it
            // takes two parses to reach orderId.
            assertEquals(receipt.orderId, JSONObject(JSONObject(getString("hiveiap_receipt")).getString("purchase_data")).getString("orderId"))
        }
        // Not consumed yet: OneStore says it is owned, and restore hands it back with its payload.
        assertEquals(ResultAPI.NEED_RESTORE, buy("os_gem_100").first.errorCode)
        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("os_gem_100" to "p1"), receipts!!.map { it.product.marketPid to it.iapPayload })

        // Finishing an in-app item consumes it, which empties PurchaseClient.purchases.
        assertTrue(finish("os_gem_100").isSuccess)
        assertTrue(PurchaseClient.purchases.isEmpty())
        assertEquals(receipt.orderId, JSONObject(loggedReceipts("post-purchase").single().getString("purchase_data")).getString("orderId"))
        // With nothing left to consume, a second finish reports NOT_OWNED with the OneStore
        // finish-fail code.
        assertEquals(ResultAPI.NOT_OWNED to ResultAPI.Code.IAPV4OneStoreFinishFail, finish("os_gem_100").let { it.errorCode to it.code })
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test fun aSubscriptionUpgradeReplacesTheOldOneAndFinishingAcknowledgesIt() {
        ready(subscriptions = true)
        PurchaseClient.paid = true
        assertTrue(subscribe("os_vip_month", payload = "s1").first.isSuccess)
        // The arguments are the new product, the subscription it replaces and the payload, and
        // afterwards only os_vip_year is owned.
        val (result, receipt) = subscribe("os_vip_year", "os_vip_month", "s2")
        assertTrue(result.isSuccess)
        assertEquals(listOf("os_vip_year"), PurchaseClient.purchases.map { it.productId })
        // A new subscription comes back with acknowledgeState 0, and only finish acknowledges it.
        assertEquals(0, (receipt as OneStoreReceipt).acknowledgeState)

        assertTrue(finish("os_vip_year").isSuccess)
        assertTrue(PurchaseClient.purchases.single().isAcknowledged)
        // A finished subscription stays owned, so restoreSubscription still returns it with the
        // upgrade's payload s2.
        val (restored, receipts) = restoreSubscription()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("os_vip_year" to "s2"), receipts!!.map { it.product.marketPid to it.iapPayload })
    }

    @Test fun purchasesTheStoreCannotTakeAreRefused() {
        ready(subscriptions = true)
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        // An unknown product is refused even when the subscription it would replace exists.
        assertEquals(ResultAPI.INVALID_PARAM, subscribe("nope", "os_vip_month").first.errorCode)
        // A product the store does not sell cannot be finished.
        assertEquals(ResultAPI.RESPONSE_FAIL, finish("nope").errorCode)
    }

    @Test fun theGamesActivityEventsReachTheStore() {
        ready(subscriptions = true)
        // The activity ends: OneStore disconnects and needs a new connect.
        activity.pause().stop().destroy()
        assertFalse(OneStore.isInitialized)
        // With no connection, restore fails with RESPONSE_FAIL and the IAPV4FailToRestore code
        // instead of reconnecting on its own.
        assertEquals(ResultAPI.RESPONSE_FAIL to ResultAPI.Code.IAPV4FailToRestore, restore().first.let { it.errorCode to it.code })

        // The game comes back: the connection is made again, with the market code the store has now.
        PurchaseClient.storeCode = "MKT_GLB"
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The reconnect happens asynchronously after the new activity starts, so the test polls
        // until restore answers RESTORE_NOT_OWNED, which needs a working connection.
        waitUntil { restore().first.errorCode == ResultAPI.RESTORE_NOT_OWNED }
        PurchaseClient.paid = true
        // The receipt takes its storeCode from the new connection, MKT_GLB, not from the first
        // one.
        assertEquals("MKT_GLB", (buy("os_gem_500").second as OneStoreReceipt).storeCode)
    }
}
