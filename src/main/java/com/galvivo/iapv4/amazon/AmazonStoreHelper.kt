package com.galvivo.iapv4.amazon

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.HiveCoreInitializer
import java.util.concurrent.ConcurrentHashMap

/**
 * Drives the Amazon Appstore SDK, which answers every request later, on the main thread, through the
 * PurchasingListener registered here. Each request's callback waits under the request id the SDK gave it;
 * an answer to no waiting request is dropped.
 */
internal class AmazonStoreHelper : PurchasingListener {
    /** The Appstore account and its marketplace, as the last answer that carried them said. */
    var currentAmazonUserId: String? = null
        private set
    var currentMarketPlace: String? = null
        private set

    private val productDataRequests = ConcurrentHashMap<RequestId, (ProductDataResponse) -> Unit>()
    private val purchaseRequests = ConcurrentHashMap<RequestId, (PurchaseResponse) -> Unit>()
    private val purchaseUpdatesRequests = ConcurrentHashMap<RequestId, PurchaseUpdates>()

    /** The receipts of the pages answered so far, for the callback of the last page. */
    private class PurchaseUpdates(val callback: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) {
        val receipts = ArrayList<Receipt>()
    }

    init {
        PurchasingService.registerListener(HiveCoreInitializer.initContext, this)
    }

    fun getProductData(skus: MutableList<String>, callback: (ProductDataResponse) -> Unit) {
        productDataRequests[PurchasingService.getProductData(skus.toSet())] = callback
    }

    fun purchase(sku: String, callback: (PurchaseResponse) -> Unit) {
        purchaseRequests[PurchasingService.purchase(sku)] = callback
    }

    /** Every receipt the account holds (all pages of the answer), then the callback. */
    fun getPurchaseUpdates(callback: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) =
        requestPurchaseUpdates(true, PurchaseUpdates(callback))

    private fun requestPurchaseUpdates(reset: Boolean, updates: PurchaseUpdates) {
        purchaseUpdatesRequests[PurchasingService.getPurchaseUpdates(reset)] = updates
    }

    fun notifyFulfillment(receiptId: String) = PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)

    /** Back in the game: the Appstore's account may have changed meanwhile. */
    fun onResume() {
        PurchasingService.getUserData()
    }

    /** Nothing to do: the Appstore's purchase screen itself pauses the game, and its answer still comes. */
    fun onPause() {}

    override fun onUserDataResponse(response: UserDataResponse) {
        LoggerImpl.d("[HiveIAP] Amazon user data: ${response.requestStatus}")
        if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) keepUser(response.userData)
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        LoggerImpl.d("[HiveIAP] Amazon product data: ${response.requestStatus}, unavailable: ${response.unavailableSkus}")
        productDataRequests.remove(response.requestId)?.invoke(response)
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        keepUser(response.userData)
        purchaseRequests.remove(response.requestId)?.invoke(response)
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        val updates = purchaseUpdatesRequests.remove(response.requestId) ?: return
        keepUser(response.userData)
        updates.receipts += response.receipts.orEmpty()
        if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && response.hasMore()) {
            requestPurchaseUpdates(false, updates)
        } else {
            updates.callback(response, updates.receipts)
        }
    }

    private fun keepUser(userData: UserData?) {
        userData?.userId ?: return
        currentAmazonUserId = userData.userId
        currentMarketPlace = userData.marketplace
    }
}
