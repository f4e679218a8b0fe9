/*
 * Runs IAPV4 against Galaxy Store, with IapHelper's static products, owned and paid fields playing
 * the store's side. The first test walks one item and one subscription through buy, restore and
 * finish and then checks that ending the activity unbinds Samsung IAP. The second test covers
 * refused calls and a purchase made while another payment is still open. The @After method empties
 * the catalogue and owned list and turns paid off.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.StoreTestBase
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** IAPV4 with Galaxy Store: the Samsung IAP stand-in sells gem_100, gem_500 and vip_month at its own prices. */
class GalaxyStoreTest : StoreTestBase(IAPV4Type.SAMSUNG_GALAXYSTORE, appId = "com.galvivo.sample.galaxy") {
    @Before fun catalogue() {
        // Prices are doubles in USD, and vip_month is the only subscription.
        IapHelper.products += listOf(product("gem_100", "item", 1.49), product("gem_500", "item", 5.49), product("vip_month", "subscription", 5.99))
    }

    @After fun reset() {
        IapHelper.products.clear(); IapHelper.owned.clear(); IapHelper.paid = false
    }

    private fun product(id: String, type: String, price: Double) = ProductVo(JSONObject().put("mItemId", id).put("mType", type)
        .put("mItemPrice", price).put("mCurrencyCode", "USD").put("mItemName", "store $id").put("mItemDesc", "d").toString())

    @Test fun galaxyStoreSellsThroughIAPV4() {
        connectAndReadProducts()
        assertEquals(listOf("vip_month"), subscriptions().second!!.map { it.marketPid })

        // With paid false, the store answer becomes CANCELED with no receipt.
        assertEquals(ResultAPI.CANCELED to null, buy("gem_100", "p1").let { it.first.errorCode to it.second })
        IapHelper.paid = true
        val (result, receipt) = buy("gem_100", "p1")
        assertTrue(result.isSuccess)
        receipt as GalaxyStoreReceipt
        assertEquals(IAPV4Type.SAMSUNG_GALAXYSTORE to "p1", receipt.type to receipt.iapPayload)
        assertEquals(receipt.purchaseId, loggedReceipts("purchase").single().getString("purchaseId"))
        // Owned until it is consumed.
        assertEquals(ResultAPI.NEED_RESTORE, buy("gem_100").first.errorCode)
        assertEquals(listOf("gem_100" to "p1"), restore().second!!.map { it.product.marketPid to it.iapPayload })
        // The new purchase is logged with request_type 1 and the restore with 2.
        assertEquals(listOf(1, 2), logs("purchase").map { it.getInt("request_type") })

        assertTrue(finish("gem_100").isSuccess)
        // Finishing an item consumes it, which removes it from IapHelper.owned.
        assertTrue(IapHelper.owned.isEmpty())
        assertEquals(receipt.purchaseId, loggedReceipts("post-purchase").single().getString("purchaseId"))
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)

        assertTrue(subscribe("vip_month", payload = "s1").first.isSuccess)
        assertEquals(listOf("vip_month" to "s1"), restoreSubscription().second!!.map { it.product.marketPid to it.iapPayload })
        // Finishing a subscription logs it; it stays owned.
        assertTrue(finish("vip_month").isSuccess)
        // The post-purchase log names the product type as subscription.
        assertEquals("subscription", logs("post-purchase").last().getString("product_type"))
        // Finishing a subscription does not consume it, so it can still be restored.
        assertEquals(1, restoreSubscription().second!!.size)

        // The game's activity ends: the store lets go of Samsung IAP.
        activity.pause().stop().destroy()
        assertFalse(GalaxyStore.isInitialized || IapHelper.bound)
    }

    @Test fun purchasesAndFinishesTheStoreCannotTake() {
        ready()
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        // Finishing an item that was never bought fails with IAPV4FinishMarketPidEmpty.
        assertEquals(ResultAPI.Code.IAPV4FinishMarketPidEmpty, finish("gem_500").code)

        // A second purchase while the payment screen is open.
        IapHelper.paid = true
        val answers = mutableListOf<Int>()
        repeat(2) { IAPV4.voidPurchase("gem_500", null, purchaseListener { answers += it.first.errorCode }) }
        waitUntil { answers.size == 2 }
        // The list order shows the second call is refused as IN_PROGRESS before the first call's
        // payment answers SUCCESS.
        assertEquals(listOf(ResultAPI.IN_PROGRESS, ResultAPI.SUCCESS), answers)
    }
}
