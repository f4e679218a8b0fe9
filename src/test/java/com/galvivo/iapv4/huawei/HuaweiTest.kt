package com.galvivo.iapv4.huawei

import android.app.Activity
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.StoreTestBase
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ProductInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * IAPV4 with Huawei AppGallery: the Huawei IAP stand-in sells gem_100, gem_500 and vip_month at its own prices. A
 * purchase is Huawei's pay screen, which the game's activity starts and whose answer it hands to HiveActivity.
 */
class HuaweiTest : StoreTestBase(IAPV4Type.HUAWEI_APPGALLERY, appId = "com.galvivo.sample.huawei") {
    private val game get() = shadowOf(activity.get())

    /** HMS Core, which Huawei IAP runs in. */
    private fun installHmsCore() = install("com.huawei.hwid")

    @Before fun store() {
        installHmsCore()
        IapClient.products += listOf(ProductInfo("gem_100", 0, 1_490_000, "USD", "store gem_100", "d"),
            ProductInfo("gem_500", 0, 5_490_000, "USD", "store gem_500", "d"), ProductInfo("vip_month", 2, 5_990_000, "USD", "store vip_month", "d"))
    }

    @After fun reset() {
        IapClient.products.clear(); IapClient.owned.clear(); IapClient.paid = false
    }

    /** Waits for the pay screen the game's activity started, and hands on its answer as the game's activity would. */
    private fun answerPayScreen(resultCode: Int = Activity.RESULT_OK, requestCodeShift: Int = 0) {
        waitUntil { game.peekNextStartedActivityForResult() != null }
        val screen = game.nextStartedActivityForResult
        HiveActivity.onActivityResult(activity.get(), screen.requestCode + requestCodeShift, resultCode, screen.intent)
    }

    @Test fun huaweiSellsThroughThePayScreensActivityResult() {
        connectAndReadProducts()
        assertEquals(listOf("vip_month"), subscriptions().second!!.map { it.marketPid })

        assertEquals(ResultAPI.CANCELED to null, buy("gem_100", "p1") { answerPayScreen(Activity.RESULT_CANCELED) }.let { it.first.errorCode to it.second })
        IapClient.paid = true
        val (result, receipt) = buy("gem_100", "p1") { answerPayScreen() }
        assertTrue(result.isSuccess)
        receipt as HuaweiReceipt
        assertEquals(listOf(IAPV4Type.HUAWEI_APPGALLERY, "p1", "US"), listOf(receipt.type, receipt.iapPayload, receipt.carrierCountry))
        with(logs("purchase").single()) {
            assertEquals(receipt.uniqueId, JSONObject(JSONObject(getString("hiveiap_receipt")).getString("purchaseData")).getString("orderId"))
            assertEquals("US", getString("carrier_country"))
        }
        // Owned until it is consumed.
        assertEquals(ResultAPI.NEED_RESTORE, buy("gem_100") { answerPayScreen() }.first.errorCode)
        assertEquals(listOf("gem_100" to "p1"), restore().second!!.map { it.product.marketPid to it.iapPayload })

        assertTrue(finish("gem_100").isSuccess)
        assertTrue(IapClient.owned.isEmpty())
        assertEquals(receipt.inAppPurchaseData, loggedReceipts("post-purchase").single().getString("purchaseData"))

        // Finishing a subscription leaves it owned.
        assertTrue(subscribe("vip_month", payload = "s1") { answerPayScreen() }.first.isSuccess)
        assertTrue(finish("vip_month").isSuccess)
        assertEquals(listOf("vip_month" to "s1"), restoreSubscription().second!!.map { it.product.marketPid to it.iapPayload })
    }

    @Test fun purchasesAndFinishesTheStoreCannotTake() {
        packageManager.removePackage("com.huawei.hwid")
        assertEquals(ResultAPI.Code.IAPV4FailMarketConnect, connect().first.code)
        installHmsCore()
        ready()
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        assertEquals(ResultAPI.Code.IAPV4ProductNotExist, finish("nope").code)
        assertEquals(ResultAPI.Code.IAPV4FinishMarketPidEmpty, finish("gem_500").code)

        // While the pay screen is open another purchase is refused, and an answer to another request is not the store's.
        IapClient.paid = true
        var first: Pair<ResultAPI, IAPV4Receipt?>? = null
        IAPV4.voidPurchase("gem_500", null, purchaseListener { first = it })
        assertEquals(ResultAPI.IN_PROGRESS, await { IAPV4.voidPurchase("gem_100", null, purchaseListener(it)) }.first.errorCode)
        val screen = game.peekNextStartedActivityForResult()
        answerPayScreen(Activity.RESULT_OK, requestCodeShift = 1)
        assertNull(first)
        HiveActivity.onActivityResult(activity.get(), screen.requestCode, Activity.RESULT_OK, screen.intent)
        waitUntil { first != null }
        assertTrue(first!!.first.isSuccess)
    }
}
