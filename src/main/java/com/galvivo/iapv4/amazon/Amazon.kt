/*
 * Connects the shared in-app purchase flow to the Amazon Appstore as a singleton market adapter.
 * marketConnect asks the store for product data on every configured consumable and subscription
 * pid, and the product-info and purchase calls read amazonStoreProducts, so they find nothing
 * until that map holds entries. Every store operation goes through AmazonStoreHelper with
 * callbacks, and outcomes are reported through IAPV4Impl's finish methods rather than returned.
 * One isPurchasing flag allows only one purchase at a time, and onResume and onPause forward
 * lifecycle events to the helper.
 */
package com.galvivo.iapv4.amazon

import android.app.Activity
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import java.util.concurrent.ConcurrentHashMap

object Amazon : BaseMarketAPI() {

    /**
     * Set just before the store calls start and cleared on every path that ends them (need-restore
     * or any purchase response), so a purchase requested while another is pending is rejected with
     * IN_PROGRESS.
     */
    private var isPurchasing = false

    private val amazonStoreHelper = AmazonStoreHelper()
    /**
     * Keyed by market pid and holding both consumable and subscription products, which
     * getProductInfo and getSubscriptionProductInfo then split by ProductType.
     */
    private val amazonStoreProducts: ConcurrentHashMap<String, AmazonStoreProduct> = ConcurrentHashMap()

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[Amazon] Amazon marketConnect")
        val types = arrayListOf(IAPV4.IAPV4Type.AMAZON_APPSTORE)
        // With no pids of either kind the connect fails at once, without contacting the store, and
        // the market is marked uninitialised.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Amazon pids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] Amazon pids is nothing"
                ), types
            )
            return
        }
        // Both kinds of pid go to the store in one request; for example, 3 consumables and 1
        // subscription make a 4-item list. Duplicates are not removed.
        val pids = mutableListOf<String>().apply {
            addAll(market.marketPidList)
            addAll(market.marketSubscriptionPidList)
        }
        LoggerImpl.i(null, "[HiveIAP] Amazon pid (${pids.size} size) : $pids")

        amazonStoreHelper.getProductData(pids, productDataCallback(listener, types))
    }

    /** Keeps the store's products of the asked pids and answers the connect. */
    private fun productDataCallback(listener: IAPV4.IAPV4MarketInfoListener, types: ArrayList<IAPV4.IAPV4Type>) = fun(response: ProductDataResponse) {
        if (response.requestStatus != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect,
                "[HiveIAP] Amazon product data failed: ${response.requestStatus}"), types)
            return
        }
        response.productData.values.forEach { amazonStoreProducts[it.sku] = AmazonStoreProduct(it) }
        setInitialized(true)
        listener.onIAPV4MarketInfo(ResultAPI(), types)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Amazon getProductInfo")
        // ENTITLED products match neither this filter nor the subscription one, so they are never
        // listed.
        val products = amazonStoreProducts.values.filter {
            it.amazonProduct.productType === ProductType.CONSUMABLE
        }
        internalProductInfo("Amazon", ArrayList(products), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Amazon getSubscriptionProductInfo")
        val subscripionProducts = amazonStoreProducts.values.filter {
            it.amazonProduct.productType === ProductType.SUBSCRIPTION
        }
        internalSubscriptionProductInfo("Amazon", ArrayList(subscripionProducts), listener)
    }

    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] Amazon purchase")
        internalPurchase(marketPid, iapPayload, listener)
    }

    override fun purchaseSubscription(
        param: IAPV4.IAPV4PurchaseParam,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] Amazon purchaseSubscriptionUpdate")
        // Subscriptions use the same purchase path as consumables; only marketPid and iapPayload
        // are taken from param.
        internalPurchase(param.marketPid, param.iapPayload, listener)
    }

    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) {
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] Amazon purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] Amazon purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }

        //Holds the product info and the store product for the requested market pid.
        var productInfo: IAPV4.IAPV4Product? = null
        var amazonStoreProduct: AmazonStoreProduct? = null

        // Both the base-class product info and the store product must exist for the pid; if either
        // is missing, the request fails with INVALID_PARAM before any store call.
        getProductInfo(marketPid)?.let {
            LoggerImpl.i("[HiveIAP] Amazon purchase marketPid: $marketPid")
            productInfo = it
            amazonStoreProduct = amazonStoreProducts[marketPid]
        }

        //Check the productInfo and return if it is null.
        if (marketPid.isBlank() || productInfo == null || amazonStoreProduct == null) {
            LoggerImpl.wL("[HiveIAP] Amazon purchase error: need product info for market pid: $marketPid, $productInfo, $amazonStoreProduct")
LoggerImpl.wR("[HiveIAP] Amazon purchase error: need product info for market pid: ")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] Amazon purchase error: need product info for market pid"
                ), null, listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] Amazon Purchasing")
        //Start Purchase
        isPurchasing = true
        // The account's current receipts are checked first: if one already has this sku, the
        // purchase is refused with NEED_RESTORE, so the caller must restore and finish that item
        // before buying it again.
        amazonStoreHelper.getPurchaseUpdates(fun(response: PurchaseUpdatesResponse, receiptList: List<Receipt>) {
            // 레시트중 이미 가지고 있는 상품을 확인
            val isNeedConsume = receiptList.any {
                it.sku == marketPid
            }
            if (isNeedConsume) {
                isPurchasing = false
                IAPV4Impl.onPurchaseFinish(
                        ResultAPI(
                            ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] Amazon need restore"
                        ), null, listener
                    )
                return
            }
            // Reached only when no owned receipt matches marketPid.
            amazonStoreHelper.purchase(marketPid, fun(purchaseResponse: PurchaseResponse) {
                var purchaseResult: ResultAPI? = null
                var receipt: AmazonReceipt? = null
                when (purchaseResponse.requestStatus) {
                    //If the purchase was successful, build the receipt for the purchased product.
                    PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                        // The sku comes from the returned receipt rather than marketPid; if the
                        // base lookup has no product for it, the store's success is reported as
                        // RESPONSE_FAIL with no receipt.
                        val itemSkuSuccess = purchaseResponse.receipt.sku
                        getProductInfo(itemSkuSuccess)?.run {
                            receipt = AmazonReceipt(this, purchaseResponse.userData, purchaseResponse.receipt, iapPayload, false)
                            purchaseResult = ResultAPI()
                        }
                        if (receipt == null) {
                            purchaseResult = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4ProductNotExistInIAPServer,
                                    "[HiveIAP] Purchase success but product not exist in iap server."
                            )
                        }

                    }
                    PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                        purchaseResult = ResultAPI(
                            ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] Amazon need restore"
                        )
                    }
                    else -> {
                        // Every other status, such as FAILED or NOT_SUPPORTED, is reported as a
                        // user cancel.
                        purchaseResult = ResultAPI(
                            ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] Amazon purchase canceled. ${purchaseResponse.requestStatus}"
                        )
                    }
                }
                // Cleared before the finish callback, so a listener can start another purchase
                // from inside it.
                isPurchasing = false
                IAPV4Impl.onPurchaseFinish(purchaseResult!!, receipt, listener)
            })
        })
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Amazon restore")
        internalRestore(ProductType.CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Amazon restoreSubscription")
        internalRestore(ProductType.SUBSCRIPTION, listener)
    }

    /**
     * Restore only gathers owned receipts and does not send fulfillment; that happens in
     * transactionFinish.
     */
    private fun internalRestore(productType: ProductType, listener: IAPV4.IAPV4RestoreListener) {
        amazonStoreHelper.getPurchaseUpdates(fun(response: PurchaseUpdatesResponse, receipts: List<Receipt>) {
            var restoreResult: ResultAPI? = null
            var restorePurchaseList: ArrayList<IAPV4.IAPV4Receipt>? = null

            when (response.requestStatus) {
                //Collect the owned receipts of the requested product type.
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    restorePurchaseList = arrayListOf()
                    // An empty receipt list and a list with nothing usable both end as
                    // RESTORE_NOT_OWNED, and only the second still passes an empty list instead of
                    // null.
                    if (receipts.isEmpty()) {
                        restoreResult = ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                    } else {
                        receipts.forEach {
                            // Receipts of the other product type, and skus the base lookup does
                            // not know, are skipped; for example, two consumable receipts of which
                            // one pid is unknown give a one-item list and a success result.
                            if (it.productType == productType) {
                                getProductInfo(it.sku)?.run {
                                    // The payload is null because restored receipts carry none of
                                    // the original purchase's payload.
                                    restorePurchaseList.add(AmazonReceipt(this,
                                            response.userData,
                                            it,
                                            null,
                                                true))
                                }
                            }
                        }
                        if (restorePurchaseList.isEmpty()) {
                            restoreResult = ResultAPI(
                                    ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                        } else {
                            restoreResult = ResultAPI()
                        }
                    }
                }
                else -> {
                    // On a failed query restorePurchaseList stays null, and that null is what the
                    // finish callback receives.
                    restoreResult = ResultAPI(
                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] Amazon restore failed. ${response.requestStatus}")
                }
            }
            IAPV4Impl.onRestoreFinish(restoreResult, restorePurchaseList, listener)
        })
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] Amazon transactionFinish : $marketPid")
        // Looks up the owned receipt for marketPid, tells the store it is fulfilled and reports
        // the result; a pid with no owned receipt fails with IAPV4FinishMarketPidEmpty.
        amazonStoreHelper.getPurchaseUpdates(fun (response: PurchaseUpdatesResponse, receipts: List<Receipt>) {
            // Every receipt with this sku is kept, but only the first is fulfilled, so several
            // owned copies need repeated calls.
            val ownedReceipts = receipts.filter {
                    marketPid == it.sku
            }

            var receipt: AmazonReceipt? = null
            if (ownedReceipts.isNotEmpty()) {
                // Fulfillment is sent even if the product lookup below fails, in which case
                // success is still reported with a null receipt.
                amazonStoreHelper.notifyFulfillment(ownedReceipts[0].receiptId)
                getProductInfo(marketPid)?.run {
                    // User data is rebuilt from the helper's current user id and marketplace
                    // rather than taken from this response.
                    val amazonUserData = UserDataBuilder()
                            .setUserId(amazonStoreHelper.currentAmazonUserId)
                            .setMarketplace(amazonStoreHelper.currentMarketPlace)
                            .build()
                    ownedReceipts[0].let {
                        receipt = AmazonReceipt(this, amazonUserData, it)
                    }
                }
                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
            } else {
                IAPV4Impl.onTransactionFinish(ResultAPI(
                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] Amazon transactionFinish - not owned purchase item : $marketPid"), marketPid, null, listener)
            }
        })
    }


    /**
     * The base class resumes before the helper, the reverse of the order in onPause.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] Amazon resume")
        amazonStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] Amazon pause")
        amazonStoreHelper.onPause()
        super.onPause(activity)
    }
}
