/*
 * Runs IAPV4 as a Facebook cloud game using InAppPurchaseLibrary's shared catalog, purchases list
 * and paid flag. Before each test the catalog is filled; the paid flag decides whether a purchase
 * goes through, and the purchases list shows what the store has consumed. The After method clears
 * all three, so state from one test does not reach the next.
 */
package com.galvivo.iapv4.facebook

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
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

/** IAPV4 in a Facebook cloud game: the cloud game purchase stand-in's catalog has gem_100 and gem_500 at its own prices. */
class FBCloudGameTest : StoreTestBase(IAPV4Type.FACEBOOK_CLOUD_GAME, appId = "com.galvivo.sample.fbcloud") {
    @Before fun catalog() {
        // Adds two consumables at 1.49 and 5.49 USD.
        InAppPurchaseLibrary.catalog += listOf(product("gem_100", 1.49), product("gem_500", 5.49))
    }

    @After fun reset() {
        InAppPurchaseLibrary.catalog.clear(); InAppPurchaseLibrary.purchases.clear(); InAppPurchaseLibrary.paid = false
    }

    /**
     * price holds the display string with a "$" prefix, while priceAmount holds the number.
     */
    private fun product(id: String, price: Double) = JSONObject().put("productID", id).put("title", "store $id")
        .put("description", "d").put("price", "$$price").put("priceAmount", price).put("priceCurrencyCode", "USD")

    @Test fun cloudGameSellsThroughIAPV4() {
        connectAndReadProducts()
        assertEquals(ResultAPI.NOT_SUPPORTED, subscriptions().first.errorCode)

        // With paid false, the purchase ends CANCELED with no receipt.
        assertEquals(ResultAPI.CANCELED to null, buy("gem_100", "p1").let { it.first.errorCode to it.second })
        InAppPurchaseLibrary.paid = true
        val (result, receipt) = buy("gem_100", "p1")
        assertTrue(result.isSuccess)
        receipt as FBCloudGameReceipt
        // The store's uniqueId is the paymentID the library recorded for the one completed
        // purchase.
        val paymentID = InAppPurchaseLibrary.purchases.single().getString("paymentID")
        assertEquals(listOf(IAPV4Type.FACEBOOK_CLOUD_GAME, "p1", paymentID), listOf(receipt.type, receipt.iapPayload, receipt.uniqueId))
        // The store keeps no payload with the purchase: the IAP server hands back the one of the pre-purchase.
        assertEquals(listOf("gem_100" to "p1"), restore().second!!.map { it.product.marketPid to it.iapPayload })
        assertEquals(listOf(1, 2), logs("purchase").map { it.getInt("request_type") })

        assertTrue(finish("gem_100").isSuccess)
        // Finishing consumes the purchase in the library, so nothing is owned afterwards.
        assertTrue(InAppPurchaseLibrary.purchases.isEmpty())
        assertEquals(paymentID, JSONObject(loggedReceipts("post-purchase").single().getString("purchase_data")).getString("paymentID"))
        // A second finish of the same product fails with a response error.
        assertEquals(ResultAPI.Code.IAPV4ResponseError, finish("gem_100").code)
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)

        activity.pause().stop().destroy()
        // Destroying the game's activity leaves the store uninitialized.
        assertFalse(FBCloudGame.isInitialized)
    }

    @Test fun purchasesTheStoreCannotTake() {
        ready()
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)

        // Restore and purchase wait for each other.
        var restored: Pair<ResultAPI, List<IAPV4Receipt>?>? = null
        // Restore is started without waiting, so it is still running when the purchase is asked
        // for.
        IAPV4.restore(restoreListener { restored = it })
        // While restore runs, the purchase is refused with IAPV4InProgressRestoring; restore then
        // finishes by itself.
        assertEquals(ResultAPI.Code.IAPV4InProgressRestoring, await { IAPV4.voidPurchase("gem_100", null, purchaseListener(it)) }.first.code)
        waitUntil { restored != null }
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restored!!.first.errorCode)
    }
}
