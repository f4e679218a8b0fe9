/*
 * Runs IAPV4 against the Amazon Appstore through Amazon's SDK. PurchasingServiceSpy records each
 * request the store sends, and the test answers it by calling the listener the store registered.
 * Each helper waits for the next unanswered request of one kind, checks its argument and replies
 * with the SDK's builders. A test therefore reads in the order the store asks: product data on
 * connect, a purchase-updates read before every purchase, restore or finish, then the purchase
 * itself. Tests run in name order, so the test starting with "a" runs first.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.internal.model.*
import com.amazon.device.iap.model.*
import com.amazon.device.iap.model.PurchaseResponse.RequestStatus.*
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.StoreTestBase
import com.galvivo.iapv4.amazon.PurchasingServiceSpy.Call
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runners.MethodSorters
import org.robolectric.annotation.Config
import java.util.Date
import java.util.Locale

/**
 * IAPV4 with the Amazon Appstore, the market the IAP server stand-in lists in Germany, over Amazon's real SDK.
 * Without the Appstore app the SDK answers each request FAILED, in turn, after seconds of retrying: the first
 * test sees that. The others answer the store's requests (PurchasingServiceSpy records them on their way to the
 * SDK) with responses built by the SDK's own builders, given to the listener the store registered.
 */
@Config(shadows = [PurchasingServiceSpy::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class IAPV4AmazonTest : StoreTestBase(IAPV4Type.AMAZON_APPSTORE, Locale("de", "DE")) {
    private val spy = PurchasingServiceSpy
    /**
     * Holds the calls a test has already consumed. request() only picks calls outside this set, so
     * a reply never reuses a request id that has already been answered.
     */
    private val answered = HashSet<Call>()
    private val userA = user("amzn1.account.A")

    @Before fun appstore() {
        IAPV4.setUid("u1")
        // The spy's call list lives in its companion object and outlives each test instance.
        // Marking its current calls as answered keeps this test from replying to an earlier test's
        // request.
        answered += spy.calls
    }

    @After fun stopActivity() {
        activity.pause().stop().destroy()
    }

    private fun user(id: String) = UserDataBuilder().setUserId(id).setMarketplace("DE").build()
    private fun product(sku: String, type: ProductType, price: String) = ProductBuilder().setSku(sku).setProductType(type).setPrice(price)
        .setTitle("store $sku").setDescription("d").setSmallIconUrl("https://example.com/$sku.png").build()
    private fun receipt(id: String, sku: String, type: ProductType = ProductType.CONSUMABLE) =
        ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(type).setPurchaseDate(Date()).build()
    private val vipReceipt = receipt("r2", "amz_vip_month", ProductType.SUBSCRIPTION)

    /** Waits for the store's next request of the kind to reach the SDK. */
    private fun request(name: String): Call {
        // The store can send the request after the triggering call returns, so this waits until
        // the request appears. It then marks the first match as answered, so the next call with
        // the same name gets the following request.
        waitUntil { spy.calls.any { it.name == name && it !in answered } }
        return spy.calls.first { it.name == name && it !in answered }.also { answered += it }
    }

    private fun answerUpdates(vararg receipts: Receipt, hasMore: Boolean = false, reset: Boolean = true, user: UserData = userA,
                              status: PurchaseUpdatesResponse.RequestStatus = PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
        val call = request("getPurchaseUpdates")
        // The argument is the reset flag. The first page of a read asks with true and each later
        // page asks with false, as the restore in the purchase test shows.
        assertEquals(reset, call.argument)
        // Replies under the request id the spy recorded, so the store matches the reply to its
        // pending request. hasMore = true makes the store ask for another page.
        spy.listener.onPurchaseUpdatesResponse(PurchaseUpdatesResponseBuilder().setRequestId(call.requestId).setRequestStatus(status)
            .setUserData(user).setReceipts(receipts.toList()).setHasMore(hasMore).build())
    }

    /** The purchase as the Appstore ends it, asked after the account's receipts (owned: none). */
    private fun answerPurchase(sku: String, status: PurchaseResponse.RequestStatus, receipt: Receipt? = null) {
        // The store reads the account's receipts before every purchase. That read is answered with
        // no receipts before the purchase request can be taken.
        answerUpdates()
        val call = request("purchase")
        assertEquals(sku, call.argument)
        // User data is set only when there is a receipt, so a FAILED or ALREADY_PURCHASED reply
        // carries neither.
        spy.listener.onPurchaseResponse(PurchaseResponseBuilder().setRequestId(call.requestId).setRequestStatus(status)
            .setUserData(userA.takeIf { receipt != null }).setReceipt(receipt).build())
    }

    /** Connected, the Appstore answering the store's product request, with the products and subscriptions loaded. */
    private fun ready() = ready(subscriptions = true) {
        // Two consumables and one subscription make up the exact SKU set the store asks for, as
        // the first test asserts. Prices are German-formatted strings; the store reads "0,99 €" as
        // 0.99.
        val products = listOf(product("amz_gem_100", ProductType.CONSUMABLE, "0,99 €"), product("amz_gem_500", ProductType.CONSUMABLE, "4,99 €"),
            product("amz_vip_month", ProductType.SUBSCRIPTION, "4,99 €"))
        spy.listener.onProductDataResponse(ProductDataResponseBuilder().setRequestId(request("getProductData").requestId)
            .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products.associateBy { it.sku })
            .setUnavailableSkus(emptySet()).build())
    }

    /**
     * Takes the single receipt log for the api. It returns the receiptId and the Amazon userId,
     * both read from JSON strings nested inside the log.
     */
    private fun sentReceipt(api: String) = loggedReceipts(api).single()
        .let { JSONObject(it.getString("purchase_data")).getString("receiptId") to JSONObject(it.getString("user")).getString("userId") }

    @Test fun aWithoutTheAppstoreAppTheRealSdkAnswersFailedAndTheConnectFails() {
        val (result, types) = await(seconds = 60) { done ->
            IAPV4.marketConnect(marketListener(done))
            // This request is never answered here. The SDK reaches FAILED on its own, so the
            // connect fails and Amazon stays uninitialized.
            assertEquals(setOf("amz_gem_100", "amz_gem_500", "amz_vip_month"), request("getProductData").argument)
        }
        assertEquals(ResultAPI.RESPONSE_FAIL to ResultAPI.Code.IAPV4FailMarketConnect, result.errorCode to result.code)
        assertEquals(listOf(IAPV4Type.AMAZON_APPSTORE), types)
        assertFalse(Amazon.isInitialized)
    }

    @Test fun purchaseIsUnpaidUntilTheAppstorePaysThenRestoredAndFulfilled() {
        ready()
        val products = products().second!!
        // Only the two consumables come back as products. The subscription comes through
        // subscriptions(), with a per-month suffix on its display price.
        assertEquals(listOf("amz_gem_100" to 0.99, "amz_gem_500" to 4.99), products.map { it.marketPid to it.price }.sortedBy { it.first })
        // originalMarketJson keeps the SDK's price string as it was, not the parsed number.
        assertEquals("0,99 €", JSONObject(products.first { it.marketPid == "amz_gem_100" }.originalMarketJson).getString("price"))
        assertEquals(listOf("amz_vip_month" to "4,99 €/Monat"), subscriptions().second!!.map { it.marketPid to it.displayPrice })

        // Unpaid: the purchase ends as the SDK ends it without the Appstore.
        assertEquals(ResultAPI.CANCELED to null, buy("amz_gem_100", "p1") { answerPurchase("amz_gem_100", FAILED) }.let { it.first.errorCode to it.second })
        val (bought, receipt) = buy("amz_gem_100", "p1") { answerPurchase("amz_gem_100", SUCCESSFUL, receipt("r1", "amz_gem_100")) }
        assertTrue(bought.isSuccess)
        // uniqueId is the Amazon receipt id, iapPayload is the game's "p1", and isRestore is false
        // for a fresh purchase.
        assertEquals(listOf(IAPV4Type.AMAZON_APPSTORE, "r1", "p1", false), receipt!!.run { listOf(type, uniqueId, iapPayload, isRestore) })
        assertEquals("r1" to "amzn1.account.A", sentReceipt("purchase"))

        // Restore reads every page of the account's receipts. Owned and not fulfilled: buying again needs a restore.
        val (restored, receipts) = restore {
            // The reply comes in two pages: the first has hasMore and reset true, the second has
            // reset false. Restore hands back only the consumable r1, carrying the payload given
            // at purchase, and leaves out the subscription receipt.
            answerUpdates(receipt("r1", "amz_gem_100"), hasMore = true)
            answerUpdates(vipReceipt, reset = false)
        }
        assertTrue(restored.isSuccess)
        assertEquals(listOf("amz_gem_100" to "p1"), receipts!!.map { it.product.marketPid to it.iapPayload })
        // r1 is still owned and not fulfilled, so buying the same SKU ends at the receipts read
        // with NEED_RESTORE.
        assertEquals(ResultAPI.NEED_RESTORE, buy("amz_gem_100") { answerUpdates(receipt("r1", "amz_gem_100")) }.first.errorCode)

        // Finishing reads the receipts again to find r1, then reports it to the SDK as FULFILLED.
        assertTrue(finish("amz_gem_100") { answerUpdates(receipt("r1", "amz_gem_100")) }.isSuccess)
        assertEquals("r1" to FulfillmentResult.FULFILLED, request("notifyFulfillment").argument)
        assertEquals("r1" to "amzn1.account.A", sentReceipt("post-purchase"))
    }

    @Test fun theAppstoresRefusalsReachTheGame() {
        ready()
        // An SKU missing from the product data is refused with INVALID_PARAM.
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        // When the Appstore answers ALREADY_PURCHASED, the game gets NEED_RESTORE.
        assertEquals(ResultAPI.NEED_RESTORE, buy("amz_gem_500") { answerPurchase("amz_gem_500", ALREADY_PURCHASED) }.first.errorCode)

        // The only receipt is a subscription, so there is no consumable to restore.
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore { answerUpdates(vipReceipt) }.first.errorCode)
        val failed = restore { answerUpdates(status = PurchaseUpdatesResponse.RequestStatus.FAILED) }
        assertEquals(ResultAPI.RESPONSE_FAIL to null, failed.let { it.first.errorCode to it.second })
        // No receipt exists for amz_gem_500, so finish has nothing to fulfill.
        assertEquals(ResultAPI.Code.IAPV4FinishMarketPidEmpty, finish("amz_gem_500") { answerUpdates() }.code)
    }

    @Test fun backInTheGameTheStoreAsksTheAppstoreForItsAccount() {
        ready()
        // Pausing and resuming the activity makes the store send getUserData. Replying with
        // account B switches the account that later receipts are sent with.
        activity.pause().resume()
        spy.listener.onUserDataResponse(UserDataResponseBuilder().setRequestId(request("getUserData").requestId)
            .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user("amzn1.account.B")).build())
        assertTrue(finish("amz_gem_500") { answerUpdates(receipt("r5", "amz_gem_500"), user = user("amzn1.account.B")) }.isSuccess)
        assertEquals("r5" to "amzn1.account.B", sentReceipt("post-purchase"))
    }
}
