/*
 * Connects the shared IAP v4 flow to the Huawei store. It passes store calls to HuaweiStoreHelper
 * and turns the results of their callbacks into ResultAPI values, which it hands to IAPV4Impl.
 * Product lists come from the shared huaweiStoreProducts map, split by priceType: 0 for
 * consumables and 2 for subscriptions. Every purchase goes through one guarded path that sets
 * isPurchasing before the store intent starts and clears it in the intent callback, so only one
 * purchase runs at a time. Restore and non-subscription transaction finish both query the store
 * for owned purchases, and activity results are forwarded to the helper.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.PurchaseResultInfo
import java.util.concurrent.ConcurrentHashMap

object Huawei : BaseMarketAPI() {
    /**
     * Set only just before a purchase intent is created and cleared only inside that intent's
     * callback; while it is true, both purchase and purchaseSubscription are refused with
     * IAPV4InProgressPurchasing.
     */
    internal var isPurchasing = false
    internal val huaweiStoreHelper: HuaweiStoreHelper = HuaweiStoreHelper()
    /**
     * Keyed by market pid; purchase, transactionFinish and the product list methods read the
     * Huawei product and its priceType from here.
     */
    internal val huaweiStoreProducts: ConcurrentHashMap<String, HuaweiStoreProduct> = ConcurrentHashMap()

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[Huawei] Huawei marketConnect")
        val iapTypeList = ArrayList<IAPV4Type>().apply {
            add(market.iapType)
        }

        // With no consumable or subscription pids configured, connection fails at once without
        // asking the store, and the listener still receives the list holding this market's
        // iapType.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val str = "[HiveIAP] Huawei pids is nothing."
            LoggerImpl.e(str)
            setInitialized(false)
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, str),
                iapTypeList
            )
            return
        }

        // Otherwise the store environment is checked asynchronously, and MarketConnectEnvCallback
        // reports to the listener with the same type list.
        huaweiStoreHelper.isHuaweiEnvReady(MarketConnectEnvCallback(listener, iapTypeList))
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Huawei getProductInfo")
        // priceType 0: consumable products
        val products = ArrayList<HuaweiStoreProduct>().apply {
            // A map holding one product with priceType 0 and one with priceType 2 gives a one-item
            // list here, and the other product goes to getSubscriptionProductInfo.
            addAll(huaweiStoreProducts.values.filter {
                it.huaweiProduct.priceType == 0
            })
        }
        internalProductInfo("Huawei", products, listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Huawei getSubscriptionProductInfo")
        // priceType 2: subscriptions
        val products = ArrayList<HuaweiStoreProduct>().apply {
            addAll(huaweiStoreProducts.values.filter {
                it.huaweiProduct.priceType == 2
            })
        }
        internalSubscriptionProductInfo("Huawei", products, listener)
    }

    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        internalPurchase(marketPid, iapPayload, listener)
    }

    override fun purchaseSubscription(
        param: IAPV4PurchaseParam,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] Huawei purchaseSubscription: $param")
        // Subscriptions use the same purchase path as consumables; only marketPid and iapPayload
        // are taken from the param.
        internalPurchase(param.marketPid, param.iapPayload, listener)
    }

    private fun internalPurchase(
            marketPid: String,
            iapPayload: String?,
            listener: IAPV4PurchaseListener
    ) {
        // A second call while a purchase is open fails at once and leaves the running purchase and
        // the flag untouched.
        if (isPurchasing) {
            val str = "[HiveIAP] Huawei purchase error: now Purchasing!"
            LoggerImpl.e(str)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    str
                ),
                null, listener
            )
            return
        }

        // This is the one-argument getProductInfo, not the listener overload above. The store
        // product is looked up only when productInfo is non-null, so a null productInfo leaves
        // storeProduct null as well.
        val productInfo = getProductInfo(marketPid)
        val storeProduct = productInfo?.run {
            LoggerImpl.i("[HiveIAP] Huawei purchase marketPid: $marketPid")
            huaweiStoreProducts[marketPid]
        }
        // A blank pid or either missing lookup ends with INVALID_PARAM before isPurchasing is set,
        // so a bad pid never blocks later purchases.
        if (marketPid.isBlank() || productInfo == null || storeProduct == null) {
            val errorStr = "[HiveIAP] Huawei purchase error: need product info for market pid: $marketPid, $productInfo, $storeProduct"
            LoggerImpl.wL(errorStr)
            LoggerImpl.wR("[HiveIAP] Huawei purchase error: need product info for market pid:")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    errorStr
                ),
                null, listener
            )
            return
        }

        LoggerImpl.iL("[HiveIAP] Huawei purchase: $marketPid, iapPayload: $iapPayload")
        LoggerImpl.iR("[HiveIAP] Huawei purchase: $marketPid")

        // The flag is raised before the store UI opens, so a call made while the UI is showing
        // hits the guard above.
        isPurchasing = true
        huaweiStoreHelper.createPurchaseIntent(
            storeProduct.huaweiProduct,
            iapPayload
        ) { success: Boolean, errorStr: String, intentResult: PurchaseResultInfo? ->
            productInfo.run {
                // result pairs a receipt with a ResultAPI. A receipt exists only when the helper
                // reports success, intentResult is non-null and the return code is
                // ORDER_STATE_SUCCESS; every other case pairs null with an error.
                val result = if (success && intentResult != null) {
                    when (val returnCode = intentResult.returnCode) {
                        OrderStatusCode.ORDER_STATE_SUCCESS -> {
                            val iapType = this@Huawei.market.iapType
                            val inAppPurchaseData = intentResult.inAppPurchaseData
                            val dataSignature = intentResult.inAppDataSignature
                            val carrierId = huaweiStoreHelper.carrierId
                            val carrierCountry = huaweiStoreHelper.carrierCountry
                            // The final false is passed only here; restore receipts rely on the
                            // constructor's default for that parameter.
                            HuaweiReceipt(
                                iapType, productInfo, inAppPurchaseData, dataSignature,
                                carrierId, carrierCountry, false
                            ) to ResultAPI()
                        }
                        // A product the user already owns is reported as NEED_RESTORE with
                        // IAPV4NeedRestore rather than as a payment failure.
                        OrderStatusCode.ORDER_PRODUCT_OWNED -> {
                            null to ResultAPI(
                                ResultAPI.NEED_RESTORE,
                                ResultAPI.Code.IAPV4NeedRestore,
                                "[HiveIAP] Huawei need restore. ${intentResult.errMsg}"
                            )
                        }
                        OrderStatusCode.ORDER_STATE_CANCEL -> {
                            null to ResultAPI(
                                ResultAPI.CANCELED,
                                ResultAPI.Code.IAPV4CancelPayment,
                                "[HiveIAP] Huawei purchase canceled. ${intentResult.errMsg}"
                            )
                        }
                        OrderStatusCode.ORDER_STATE_FAILED -> {
                            null to ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                "[HiveIAP] Huawei purchase failed. ${intentResult.errMsg}"
                            )
                        }
                        else -> {
                            // Any unlisted return code is also reported as IAPV4FailPayment, with
                            // the code placed in the message.
                            null to ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                "[HiveIAP] Huawei purchase failed.($returnCode): ${intentResult.errMsg}"
                            )
                        }
                    }
                } else {
                    // This branch covers a helper failure as well as a success that came without a
                    // PurchaseResultInfo, and it uses the helper's errorStr.
                    val str = "[HiveIAP] Huawei purchase failed: $errorStr"
                    LoggerImpl.w(str)

                    null to ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        str
                    )
                }

                // The flag is cleared before onPurchaseFinish, so a purchase started from inside
                // the listener is not refused by the guard.
                isPurchasing = false
                IAPV4Impl.onPurchaseFinish(result.second, result.first, listener)
            }
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Huawei restore")
        // priceType 0 matches the consumable filter in getProductInfo; restoreSubscription passes
        // 2 for subscriptions.
        internalRestore(0, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Huawei restoreSubscription")
        internalRestore(2, listener)
    }

    private fun internalRestore(priceType: Int, listener: IAPV4RestoreListener) {
        // Each owned entry is a triple of market pid, purchase data and data signature, in that
        // order.
        huaweiStoreHelper.obtainOwnedPurchases(priceType) { success: Boolean, errorStr: String, ownedList: List<Triple<String, String, String>> ->
            var receipts: ArrayList<IAPV4Receipt>? = null

            // receipts stays null only when the query fails; on success it is at least an empty
            // list.
            val result: ResultAPI = if (success) {
                receipts = ArrayList()
                if (ownedList.isEmpty()) {
                    ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                } else {
                    for (owned in ownedList) {
                        val (marketPid, inAppPurchaseData, inAppDataSignature) = owned
                        // Owned items whose pid has no product info are skipped. For example, two
                        // owned items with unknown pids leave receipts empty, and the result
                        // becomes IAPV4NothingToRestore.
                        val productInfo = getProductInfo(marketPid) ?: continue
                        receipts.add(
                            HuaweiReceipt(
                                market.iapType,
                                productInfo, inAppPurchaseData, inAppDataSignature,
                                huaweiStoreHelper.carrierId, huaweiStoreHelper.carrierCountry
                            )
                        )
                    }

                    if (receipts.isEmpty()) {
                        ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                    } else {
                        ResultAPI()
                    }
                }
            } else {
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] Huawei restore failed. $errorStr"
                )
            }

            IAPV4Impl.onRestoreFinish(result, receipts, listener)
        }
    }

    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] Huawei transactionFinish : $marketPid")
        // An unknown pid fails with IAPV4ProductNotExist and no store call is made.
        val storeProduct = huaweiStoreProducts[marketPid]
        if (storeProduct == null) {
            val errStr = "[HiveIAP] Huawei transactionFinish - store product missing : $marketPid"
            LoggerImpl.w(errStr)

            IAPV4Impl.onTransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    errStr
                ),
                marketPid,
                null,
                listener
            )
        } else if (storeProduct.huaweiProduct.priceType == 2) {
            // Subscriptions (priceType 2) are finished at once with success and no receipt,
            // without calling the store.
            LoggerImpl.d("[HiveIAP] Huawei transactionFinish subscription : $marketPid")

            IAPV4Impl.onTransactionFinish(
                ResultAPI(),
                marketPid,
                null,
                listener
            )
        } else {
            // Other price types query the owned purchases of the same type, and
            // HuaweiTransactionFinishOwnedCallback continues with the pid and listener.
            huaweiStoreHelper.obtainOwnedPurchases(
                storeProduct.huaweiProduct.priceType,
                HuaweiTransactionFinishOwnedCallback(
                    marketPid,
                    listener
                )
            )
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Activity results must reach the helper, because purchase results arrive through it.
        huaweiStoreHelper.onActivityResult(activity, requestCode, resultCode, data)
    }
}
