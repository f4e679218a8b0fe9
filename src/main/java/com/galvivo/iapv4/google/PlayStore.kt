/*
 * Connects the Google Play market and answers the IAP layer's product, purchase, restore and
 * finish calls through PlayStoreHelper's suspend functions, each launched as a coroutine on the
 * main dispatcher. marketConnect fills playStoreProducts, and product info, purchase, finish and
 * receipts read Play's details from that map, so they find nothing until a connect succeeds.
 * Results go back through the listener directly or through IAPV4Impl's onPurchaseFinish,
 * onRestoreFinish, onTransactionFinish and onTransactionMultiFinish. isPurchasing is set before
 * Play's purchase screen opens and cleared when Play answers, so a purchase started while another
 * is open is refused.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveCoreInitializer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Google Play market over Play Billing. Connect reads Play's details of the market's pids; purchases go
 * through Play's purchase screen with the account's obfuscated id (a subscription may replace an owned
 * one); restore hands back owned purchases; finishing consumes a one-time product and acknowledges a
 * subscription. Play answers on the main thread, and so does this market's work.
 */
internal object PlayStore : BaseMarketAPI() {
    /**
     * Built on first use, so the billing client and its listener exist only once a call needs
     * Play; this one helper holds the single waiting purchase callback.
     */
    private val helper by lazy { PlayStoreHelper(HiveCoreInitializer.initContext) }
    /**
     * Main dispatcher, so the listeners are called on the main thread; the SupervisorJob keeps one
     * failed coroutine from cancelling the others launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // productId => Play's product
    private val playStoreProducts = ConcurrentHashMap<String, PlayStoreProduct>()

    /**
     * Set just before the purchase coroutine starts and cleared in Play's answer; while it is set,
     * launchPurchase answers IAPV4InProgressPurchasing.
     */
    private var isPurchasing = false

    /**
     * A new list on each read, handed to the connect listener with either result.
     */
    private val marketTypes get() = arrayListOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

    override fun marketConnect(iapMarketConnectListener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore marketConnect")
        // With no market data, or with neither one-time nor subscription pids, there is nothing to
        // ask Play, so connect fails at once and isInitialized goes false.
        if (!isMarketValueInitialized() || (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty())) {
            isInitialized = false
            iapMarketConnectListener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect,
                "[HiveIAP] PlayStore market data is nothing."), marketTypes)
            return
        }
        scope.launch {
            // Connection first, then both queries; an empty pid list gives an empty list without a
            // Play call, so a market with only subscription pids still connects.
            val setup = helper.startConnection()
            val inapp = helper.queryProductDetails(market.marketPidList, ProductType.INAPP)
            val subs = helper.queryProductDetails(market.marketSubscriptionPidList, ProductType.SUBS)
            // null means Play refused a query; any failure returns before the map is touched, so
            // playStoreProducts keeps the products of the last good connect.
            if (setup.responseCode != BillingResponseCode.OK || inapp == null || subs == null) {
                isInitialized = false
                iapMarketConnectListener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] PlayStore connection failed: ${setup.responseCode} ${setup.debugMessage}"), marketTypes)
                return@launch
            }
            // Cleared before refilling, so pids dropped from the market no longer resolve; a pid
            // found as both types keeps its subscription entry, which is added last.
            playStoreProducts.clear()
            (inapp + subs).forEach { playStoreProducts[it.productId] = PlayStoreProduct(it) }
            isInitialized = true
            iapMarketConnectListener.onIAPV4MarketInfo(ResultAPI(), marketTypes)
        }
    }

    override fun getProductInfo(iapv4ProductInfoListener: IAPV4.IAPV4ProductInfoListener) =
        productInfo(ProductType.INAPP, iapv4ProductInfoListener)

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) = productInfo(ProductType.SUBS, listener)

    private fun productInfo(productType: String, listener: IAPV4.IAPV4ProductInfoListener) {
        // Only products of the asked type, copied into an ArrayList for the internal helpers.
        val products = ArrayList(playStoreProducts.values.filter { it.type == productType })
        when {
            // Empty when no connect has succeeded yet or the market lists no pids of this type.
            products.isEmpty() -> listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist,
                "[HiveIAP] PlayStore $productType product detail is empty."), null, 0)
            productType == ProductType.INAPP -> internalProductInfo("PlayStore", products, listener)
            else -> internalSubscriptionProductInfo("PlayStore", products, listener)
        }
    }

    /** Play's own details of the given pids, without the IAP server. */
    override fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4.IAPV4ProductInfoListener) {
        if (marketPidList.isNullOrEmpty()) {
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] PlayStore getMarketProductInfo: no pid"), null, 0)
            return
        }
        // Each pid is asked as both types, since the list does not say which type each one is.
        scope.launch {
            val inapp = helper.queryProductDetails(marketPidList, ProductType.INAPP)
            val subs = helper.queryProductDetails(marketPidList, ProductType.SUBS)
            if (inapp == null || subs == null) {
                listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] PlayStore getMarketProductInfo: query failed"), null, 0)
                return@launch
            }
            val products = (inapp + subs).map { details ->
                PlayStoreProduct(details).run {
                    // Price from micros: 990000 micros / 1,000,000 gives 0.99. These products are
                    // built for the answer only and never enter playStoreProducts.
                    IAPV4.IAPV4Product(type, productId, priceCurrencyCode, priceAmountMicros / 1_000_000.0, price, title, description,
                        toJSONObject().toString())
                }
            }
            listener.onIAPV4ProductInfo(ResultAPI(), ArrayList(products), 0)
        }
    }

    /**
     * A one-time product has no offer and replaces nothing.
     */
    override fun purchase(marketPid: String, iapPayload: String?, iapv4PurchaseListener: IAPV4.IAPV4PurchaseListener) =
        launchPurchase(marketPid, iapPayload, iapv4PurchaseListener) { null to null }

    /** Buys a subscription with the given offer (else the first); an owned oldMarketPid is replaced by it. */
    override fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) =
        launchPurchase(param.marketPid, param.iapPayload, listener) { details ->
            val offerToken = param.offerToken?.ifBlank { null } ?: details.subscriptionOfferDetails?.firstOrNull()?.offerToken
            // A subscription is replaced only when the account owns one whose products include
            // oldMarketPid; otherwise the purchase goes on as a new subscription. A blank
            // offerToken falls back to the product's first offer, or null when it has none.
            val oldPurchase = param.oldMarketPid?.ifBlank { null }?.let { old ->
                helper.queryPurchases(ProductType.SUBS)?.find { old in it.products }
            }
            offerToken to oldPurchase?.purchaseToken
        }

    private fun launchPurchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4.IAPV4PurchaseListener,
        offer: suspend (com.android.billingclient.api.ProductDetails) -> Pair<String?, String?>
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")
        val iapProduct = getProductInfo(marketPid)
        val playStoreProduct = playStoreProducts[marketPid]
        val details = playStoreProduct?.productDetails
        // Checked in order, so a running purchase is reported even when the pid is also unknown.
        val error = when {
            isPurchasing -> ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!")
            iapProduct == null || details == null -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
            else -> null
        }
        // Errors return before isPurchasing is set, so a refused call leaves a running purchase's
        // flag alone.
        if (error != null) return IAPV4Impl.onPurchaseFinish(error, null, listener)

        isPurchasing = true
        scope.launch {
            // details is non-null here, as the check above shows; for a subscription the offer
            // lambda may query Play's purchases before the screen opens.
            val (offerToken, oldPurchaseToken) = offer(details!!)
            helper.launchBillingFlow(HiveActivity.recentActivity, details, offerToken, oldPurchaseToken,
                IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)) { billingResult, purchases ->
                isPurchasing = false
                // Play's list may hold other purchases; only the one carrying this pid counts.
                val purchase = purchases?.find { marketPid in it.products }
                val result = purchaseResult(billingResult, purchase)
                // A success always comes with a PURCHASED purchase (purchaseResult checks it), so
                // purchase!! and iapProduct!! hold here.
                val receipt = if (result.isSuccess) PlayStoreReceipt(iapProduct!!, playStoreProduct, purchase!!, iapPayload, false) else null
                IAPV4Impl.onPurchaseFinish(result, receipt, listener)
            }
        }
    }

    /**
     * OK alone is not success: OK with a PENDING purchase, or with no purchase of this pid, falls
     * to the IN_PROGRESS branch below.
     */
    private fun purchaseResult(billingResult: BillingResult, purchase: Purchase?) = when {
        billingResult.responseCode == BillingResponseCode.OK && purchase?.purchaseState == Purchase.PurchaseState.PURCHASED ->
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore purchase successful")
        // Paid later (e.g. in cash): the item is not the game's yet; restore hands it over once paid.
        billingResult.responseCode == BillingResponseCode.OK ->
            ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase pending")
        billingResult.responseCode == BillingResponseCode.USER_CANCELED ->
            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] PlayStore purchase user canceled")
        // NEED_RESTORE tells the caller the pid is already owned, so it is restored rather than
        // bought again.
        billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED ->
            ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] PlayStore purchase ITEM_ALREADY_OWNED")
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment,
            "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
    }

    override fun restore(iapv4RestoreListener: IAPV4.IAPV4RestoreListener) = restore(ProductType.INAPP, iapv4RestoreListener)

    override fun restoreSubscription(iapv4RestoreListener: IAPV4.IAPV4RestoreListener) = restore(ProductType.SUBS, iapv4RestoreListener)

    /** Owned and paid purchases of the type, as receipts of the products this market knows. */
    private fun restore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        scope.launch {
            val purchases = helper.queryPurchases(productType)
            // Pending purchases are left out, and so are purchases whose first pid has no IAP
            // product or Play details, for which receipt gives null.
            val receipts = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.mapNotNull { receipt(it) }
            val result = when {
                // Only a refused query is a failure; an account owning nothing, or only pending or
                // unknown items, gets RESTORE_NOT_OWNED.
                purchases == null -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore $productType restore failed")
                receipts.isEmpty() -> ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore $productType restore not owned")
                else -> ResultAPI()
            }
            // null rather than an empty list when nothing is restored.
            IAPV4Impl.onRestoreFinish(result, receipts.ifEmpty { null }, listener)
        }
    }

    override fun transactionFinish(marketPid: String, iapTransactionFinishListener: IAPV4.IAPV4TransactionFinishListener) {
        scope.launch {
            val (result, receipt) = finish(marketPid)
            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, iapTransactionFinishListener)
        }
    }

    /** Finishes each pid in turn; the results and receipts are indexed like the pids. */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        scope.launch {
            // Pids are finished one after another in this coroutine, so each consume or
            // acknowledge ends before the next query; a failed pid does not stop the rest.
            val finished = marketPidList.map { finish(it) }
            IAPV4Impl.onTransactionMultiFinish(finished.map { it.first }, marketPidList, finished.map { it.second }, listener)
        }
    }

    /** Consumes a one-time product or acknowledges a subscription the account owns. */
    private suspend fun finish(marketPid: String): Pair<ResultAPI, PlayStoreReceipt?> {
        LoggerImpl.d("[HiveIAP] PlayStore transactionFinish : $marketPid")
        // A pid missing from playStoreProducts is treated as a one-time product.
        val productType = playStoreProducts[marketPid]?.type ?: ProductType.INAPP
        // Only a paid purchase of the pid can be finished; a pending one answers NOT_OWNED with no
        // receipt.
        val purchase = helper.queryPurchases(productType)?.find { marketPid in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            ?: return ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4ResponseError,
                "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid") to null
        // Subscriptions are acknowledged, not consumed, so they stay owned; consuming a one-time
        // product lets the account buy it again.
        val billingResult = if (productType == ProductType.SUBS) helper.acknowledge(purchase.purchaseToken) else helper.consume(purchase.purchaseToken)
        if (billingResult.responseCode != BillingResponseCode.OK) {
            return ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError,
                "[HiveIAP] PlayStore transactionFinish failed: ${billingResult.responseCode} ${billingResult.debugMessage}") to null
        }
        // The receipt can be null even after a good finish, when the pid has no IAP product or
        // Play details.
        return ResultAPI() to receipt(purchase)
    }

    private fun receipt(purchase: Purchase): PlayStoreReceipt? {
        // Only the purchase's first product is used; the receipt needs both the IAP product and
        // Play's details for it.
        val marketPid = purchase.products[0]
        val iapProduct = getProductInfo(marketPid) ?: return null
        val playStoreProduct = playStoreProducts[marketPid] ?: return null
        return PlayStoreReceipt(iapProduct, playStoreProduct, purchase)
    }
}
