/*
 * Adapts the shared market API to the Facebook Cloud Game store as a single object. All store
 * calls go through one lazily built FBCloudGameHelper, and every outcome is reported through the
 * IAPV4Impl finish callbacks. marketConnect sets isInitialized from the helper's readiness.
 * Purchase and restore share the isPurchasing and isRestoring flags, so only one of either runs at
 * a time. Each flag is set before the helper call and cleared in its callback just before
 * reporting. A result becomes an FBCloudGameReceipt only when the pid has both a game-side product
 * and a cached store product.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import java.util.concurrent.ConcurrentHashMap

object FBCloudGame : BaseMarketAPI() {
    /**
     * Set before the helper purchase starts and cleared in its callback; while true, both purchase
     * and restore reject new calls with an in-progress result.
     */
    internal var isPurchasing: Boolean = false
    /**
     * Works like isPurchasing but for restore; both entry points check both flags, so the two
     * operations exclude each other.
     */
    internal var isRestoring: Boolean = false

    /**
     * Store-side products keyed by market pid, read directly and inside helper callbacks;
     * purchase, restore and transactionFinish fail for a pid that has no entry here instead of
     * building a receipt.
     */
    internal val fbCloudGameProducts: ConcurrentHashMap<String, FBCloudGameProduct> = ConcurrentHashMap()
    /**
     * Created on first use, so the helper is not built until a market call needs it.
     */
    private val fbCloudGameHelper: FBCloudGameHelper by lazy { FBCloudGameHelper() }

    init {
        LoggerImpl.d("[HiveIAP] create FBCloudGame")
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame marketConnect")
        val markets = arrayListOf(IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME)
        // With no regular and no subscription pids, the helper is never contacted: the connect
        // fails at once and isInitialized is set false.
        if(market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val errMessage = "[HiveIAP] FBCloudGame product ids is nothing."
            LoggerImpl.e(errMessage)
            isInitialized = false
            val resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] FBCloudGame Game pids is nothing")
            listener.onIAPV4MarketInfo(resultAPI, markets)
            return
        }
        market.marketPidList.forEach { marketPid ->
            LoggerImpl.i("[HiveIAP] FBCloudGame pid : ${marketPid}")
        }
        // Readiness decides both isInitialized and the result; the same one-element market list is
        // returned either way.
        fbCloudGameHelper.onReady { isReady ->
            isInitialized = isReady
            val resultAPI = if (isReady) {
                ResultAPI()
            } else {
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] FBCloudGame market connect failed.")
            }
            listener.onIAPV4MarketInfo(resultAPI, markets)
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame productInfo")
        // Product info comes only from the cached store products, whose values are copied into a
        // new list before being handed over.
        internalProductInfo("FBCloudGame", ArrayList(fbCloudGameProducts.values), listener)
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        if(isPurchasing) {
            LoggerImpl.w("[HiveIAP] FBCloudGame purchase error: now Purchasing!")
            val resultAPI = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] FBCloudGame purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
            return
        }

        if(isRestoring) {
            LoggerImpl.w("[HiveIAP] FBCloudGame purchase error: now Restoring!")
            val resultAPI = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] FBCloudGame purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
            return
        }

        // Both lookups must succeed: gameProduct from the base product info and marketProduct from
        // the local cache; a blank pid, or a pid missing from either, fails with an empty-param
        // code before any store call.
        val gameProduct = getProductInfo(marketPid)
        val marketProduct = fbCloudGameProducts[marketPid]
        if(marketPid.isBlank() || gameProduct == null || marketProduct == null) {
            LoggerImpl.wL("[HiveIAP] FBCloudGame purchase error: need product info for market pid" +
                    ": (marketPid: $marketPid, gameProduct: $gameProduct, marketProduct: $marketProduct")
            LoggerImpl.wR("[HiveIAP] FBCloudGame purchase error: need product info for market pid")
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] FBCloudGame purchase error: need product info for market pid")
            IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
            return
        }

        // 실제 구매 동작 처리.
        LoggerImpl.i("[HiveIAP] FBCloudGame Purchasing. marketPid: $marketPid")

        // Set only after every check has passed, so the early returns never leave the flag stuck
        // at true.
        isPurchasing = true
        fbCloudGameHelper.purchase(marketPid, iapPayload) { success, error, purchase ->
            var receipt: FBCloudGameReceipt? = null
            // A success flag with a null purchase still ends as a payment failure with no receipt;
            // only a non-null purchase builds a receipt, carrying the caller's payload and
            // isRestore false.
            val resultAPI: ResultAPI = if (success) {
                var successResult: ResultAPI? = null
                if (purchase != null) {
                    receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase, iapPayload, false)
                    successResult = ResultAPI()
                }
                if (successResult == null) {
                    val message =
                        "[HiveIAP] FBCloudGame Purchase success but store sdk error. FBCloudGamePurchase not exist."
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
                } else {
                    successResult
                }
            } else if(error?.errorCode == 2581003) {
                val message = "[HiveIAP] FBCloudGame purchase network failed."
                LoggerImpl.w(message)
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, message)
            } else if(error?.errorCode == 2581004) {
                val message = "[HiveIAP] FBCloudGame purchase user canceled."
                LoggerImpl.d(message)
                ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, message)
            } else if(error?.errorCode == 2581006) {
                val message = "[HiveIAP] FBCloudGame purchase invalid param." +
                        "\nerror: $error"
                LoggerImpl.w(message)
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4FailPayment, message)
            } else {
                val message = "[HiveIAP] FBCloudGame purchase failed." +
                        "\nerror: $error"
                LoggerImpl.w(message)
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
            }
            // Cleared before onPurchaseFinish is called, so the flag is already false when the
            // result is reported.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(resultAPI, receipt, listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame restore")
        if(isPurchasing) {
            LoggerImpl.e("[HiveIAP] FBCloudGame restore error: now Purchasing!")
            val resultAPI = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] FBCloudGame restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(resultAPI, null, listener)
            return
        }

        if(isRestoring) {
            LoggerImpl.e("[HiveIAP] FBCloudGame restore error: now Restoring!")
            val resultAPI = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] FBCloudGame restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(resultAPI, null, listener)
            return
        }

        isRestoring = true
        // The helper returns every owned purchase, and each one is matched back to the products by
        // its productID.
        fbCloudGameHelper.getPurchases { success, error, purchases ->
            val resultAPI: ResultAPI?
            var receipts: ArrayList<IAPV4Receipt>? = null
            if(success) {
                // Success with a null or empty list is reported as nothing to restore, and
                // receipts stays null.
                if (purchases.isNullOrEmpty()) {
                    resultAPI = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                } else {
                    // Purchases whose product is unknown on either side are logged and dropped;
                    // for example, three purchases with one unknown pid give two receipts, both
                    // marked as restores with no payload.
                    val restoredReceipts = purchases.map { purchase ->
                        val productId = purchase.productID
                        val gameProduct = getProductInfo(productId)
                        val marketProduct = fbCloudGameProducts[productId]
                        if (gameProduct != null && marketProduct != null) {
                            FBCloudGameReceipt(gameProduct, marketProduct, purchase, null, true)
                        } else {
                            LoggerImpl.e("[HiveIAP] FBCloudGame restored but unknown product: ($productId, $gameProduct, $marketProduct)")
                            null
                        }
                    }.filterNotNull()
                    receipts = arrayListOf()
                    receipts.addAll(restoredReceipts)
                    // If every purchase was dropped, the result is still nothing to restore, but
                    // receipts is an empty list rather than null.
                    if (restoredReceipts.isEmpty()) {
                        val message = "[HiveIAP] FBCloudGame restore not owned."
                        LoggerImpl.i(message)
                        resultAPI = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, message)
                    } else {
                        val message = "[HiveIAP] FBCloudGame restore owned. count: ${restoredReceipts.size}"
                        LoggerImpl.i(message)
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
                    }
                }
            } else {
                val message = "[HiveIAP] FBCloudGame restore failed.\n error: $error"
                LoggerImpl.w(message)
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message)
            }
            // As with purchase, the flag is cleared before the result is reported.
            isRestoring = false
            IAPV4Impl.onRestoreFinish(resultAPI, receipts, listener)
        }
    }

    /**
     * Not guarded by isPurchasing or isRestoring; the consume request goes straight to the helper.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")
        fbCloudGameHelper.consumePurchase(marketPid) { success, error, purchase ->
            val gameProduct = getProductInfo(marketPid)
            val marketProduct = fbCloudGameProducts[marketPid]
            var receipt: IAPV4Receipt? = null
            // The branch order sets the priority: unknown product first, then a missing purchase,
            // then the success flag; a receipt is built only on success, with the default null
            // payload and isRestore true.
            val resultAPI = when {
                gameProduct == null || marketProduct == null -> {
                    val message = "[HiveIAP] FBCloudGame transactionFinish consume failed."
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, message)
                }
                purchase == null -> {
                    val message = "[HiveIAP] FBCloudGame transactionFinish consume failed."
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, message)
                }
                success -> {
                    receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase)
                    ResultAPI()
                }
                else -> {
                    val message = "[HiveIAP] FBCloudGame transactionFinish consume failed." +
                            "\nerror: $error"
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, message)
                }
            }
            IAPV4Impl.onTransactionFinish(resultAPI, marketPid, receipt, listener)
        }
    }
}
