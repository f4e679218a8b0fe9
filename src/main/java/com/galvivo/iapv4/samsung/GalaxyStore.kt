/*
 * Bridges the Hive IAP layer to the store SDK through one helper object, turning each SDK callback
 * into a ResultAPI that is passed to the matching IAPV4Impl finish method. marketConnect has to
 * succeed first, because its callback fills galaxyStoreProducts. The product info calls filter
 * that map by type, and internalPurchase refuses any pid that is missing from it. isPurchasing and
 * isRestoring are shared flags that reject overlapping purchase or restore calls until the SDK
 * callback clears them. onDestroy resets both flags and disposes the helper, and transactionFinish
 * consumes a pid and reports a receipt built from the consumed item.
 */
package com.galvivo.iapv4.samsung

import android.app.Activity

import com.prilerex.hivecore.HiveCoreInitializer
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

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

object GalaxyStore: BaseMarketAPI() {
    /**
     * Created from the init context when the object is first used. Every store request goes
     * through this single instance, and onDestroy disposes it.
     */
    private val galaxyStoreHelper: GalaxyStoreHelper = GalaxyStoreHelper(HiveCoreInitializer.initContext)

    /**
     * Set just before purchaseItem and cleared only in its callback or in onDestroy. While it is
     * true, every purchase and subscription purchase is answered with IN_PROGRESS.
     */
    internal var isPurchasing = false
    /**
     * One flag covers both item and subscription restore, so a subscription restore is rejected
     * while an item restore is still waiting for its callback.
     */
    internal var isRestoring = false
    /**
     * Keyed by the store itemId. The marketConnect callback adds or overwrites entries, and
     * nothing in this object removes them, so entries from an earlier connect survive a later
     * failed one.
     */
    internal val galaxyStoreProducts: ConcurrentHashMap<String, GalaxyStoreProduct> = ConcurrentHashMap<String, GalaxyStoreProduct>() // Product Map

    // 생성자
    init {
        LoggerImpl.d("[HiveIAP] create GalaxyStore")
    }

    // Activity 가 onDestroy 시 호출, API 기능 관련 모든 부분 초기화
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] GalaxyStore destroy")
        // Resetting both flags here lets a new Activity purchase or restore again even if an
        // earlier callback never ran.
        setInitialized(false)
        isPurchasing = false
        isRestoring = false
        galaxyStoreHelper.disposeIapHelper()
        super.onDestroy(activity)
    }

    // Store 연결
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] GalaxyStore marketConnect")
        val apis = arrayListOf<IAPV4Type>(IAPV4Type.SAMSUNG_GALAXYSTORE)
        // When both pid lists are empty, no store query is made and the listener gets
        // IAPV4FailMarketConnect at once.
        if(market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] GalaxyStore product ids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] GalaxyStore product ids is nothing"),apis)
            return
        }

        val productId = market.marketPidList
        for(marketPid in productId) {
            LoggerImpl.i("[HiveIAP] GalaxyStore consumable pid : $marketPid")
        }

        val subscriptionProductId = market.marketSubscriptionPidList
        for(marketPid in subscriptionProductId) {
            LoggerImpl.i("[HiveIAP] GalaxyStore subs pid : $marketPid")
        }

        // 전체 상품 정보 조회 후 Product Map 갱신
        galaxyStoreHelper.getProductsDetails("") { errorVo, galaxyProductVos ->
            if(errorVo.errorCode != IapHelper.IAP_ERROR_NONE) {
                LoggerImpl.e("[HiveIAP] GalaxyStore marketConnect failed. " + errorVo.dump())
                setInitialized(false)
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] GalaxyStore marketConnect failed. " + errorVo.dump()), apis)
                return@getProductsDetails
            }

            // A null product list is treated like an empty one: nothing is added, but the connect
            // still reports success.
            galaxyProductVos?.forEach { productVo ->
                galaxyStoreProducts[productVo.itemId] = GalaxyStoreProduct(productVo)
            }

            setInitialized(true)
            listener.onIAPV4MarketInfo(ResultAPI(), apis)
        }
    }

    // Product Info
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getProductInfo")
        // Consumables are entries whose store type is "item", and subscriptions are entries whose
        // type is "subscription". An entry with any other type appears in neither list.
        internalProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == "item" }), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getSubscriptionProductInfo")
        internalSubscriptionProductInfo("GalaxyStore",ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == "subscription" }), listener)
    }

    // 구매
    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchase")
        // Both purchase entry points funnel into internalPurchase. purchaseSubscription uses only
        // marketPid and iapPayload from its param and ignores everything else in it.
        internalPurchase(marketPid, iapPayload, listener)
    }

    // 구독 시작, 변경 구매
    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchaseSubscriptionUpdate")
        internalPurchase(param.marketPid, param.iapPayload, listener)
    }

    // 구매
    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        // Checked before any lookup, so a second call made while a purchase is pending never
        // reaches the store.
        if(isPurchasing) {
            LoggerImpl.e("[HiveIAP] GalaxyStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] GalaxyStore purchase error: now Purchasing!"), null, listener)
            return
        }

        // Two lookups must both succeed: the base-class product info and the store map entry. The
        // map is consulted only when the first lookup found something.
        val gameProduct = getProductInfo(marketPid)
        val galaxyProduct = if(gameProduct != null) {
            LoggerImpl.i("[HiveIAP] GalaxyStore purchase marketPid: $marketPid")
            galaxyStoreProducts[marketPid]
        } else {
            null
        }

        // A blank pid, an unknown game product or a missing store entry all produce the same
        // INVALID_PARAM result, and isPurchasing is not touched.
        if(marketPid.isBlank() || gameProduct == null || galaxyProduct == null) {
            LoggerImpl.wL("[HiveIAP] GalaxyStore purchase error: need product info for market pid: $marketPid, $gameProduct, $galaxyProduct")
            LoggerImpl.wR("[HiveIAP] GalaxyStore purchase error: need product info for market pid: ")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] GalaxyStore purchase error: need product info for market pid"), null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Purchasing")
        // 구매 중
        isPurchasing = true
        // A null payload is sent to the store as an empty string.
        galaxyStoreHelper.purchaseItem(marketPid, iapPayload ?: "") { errorVo, purchaseVo ->

            var status: ResultAPI?
            var receipt: GalaxyStoreReceipt? = null

            // 결과에 따른 처리
            when(errorVo.errorCode) {
                IapHelper.IAP_ERROR_NONE -> {
                    // errorCode 0 alone is not enough: without a PurchaseVo there is no receipt
                    // and the status is a payment failure.
                    if(purchaseVo != null) {
                        receipt = GalaxyStoreReceipt(gameProduct, purchaseVo, false)
                    }
                    status = when(purchaseVo) {
                        null -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] GalaxyStore Purchase success but store sdk error. PurchaseVo not exist.")
                        else -> ResultAPI()
                    }
                }
                IapHelper.IAP_PAYMENT_IS_CANCELED -> { status = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] GalaxyStore purchase canceled.") }
                IapHelper.IAP_ERROR_ALREADY_PURCHASED -> { status = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] GalaxyStore need restore.") }
                -1004 -> { status = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] GalaxyStore store in progress. : " + errorVo.dump()) }
                -1011,
                -1010,
                -1008,
                -> {
                    status = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "[HiveIAP] GalaxyStore network of timeout error. : " + errorVo.dump())
                }
                IapHelper.IAP_ERROR_COMMON -> {
                    // 9010 에러 시 (Restore 필요)
                    val errorDetailsString = errorVo.errorDetailsString
                    if(errorDetailsString != null && errorDetailsString.contains("9010")) {
                        status = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] GalaxyStore need restore..")
                    } else {
                        status = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] GalaxyStore purchase common failed. : " + errorVo.dump())
                    }
                }
                else -> {
                    status = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] GalaxyStore purchase failed. : " + errorVo.dump())
                }
            }

            // The flag is cleared before the listener is notified, so the listener may start
            // another purchase right away.
            isPurchasing = false

            IAPV4Impl.onPurchaseFinish(status, receipt, listener)
        }
    }

    // 구매 내역 복원
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restore")
        internalRestore("item", listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restoreSubscription")
        internalRestore("subscription", listener)
    }

    /**
     * productType is passed straight to getOwnedList. restore uses "item" and restoreSubscription
     * uses "subscription".
     */
    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        if(isRestoring){
            LoggerImpl.e("[HiveIAP] GalaxyStore restore error: in progress restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] GalaxyStore restore error: in progress restoring!"), null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Restoring")
        isRestoring = true
        galaxyStoreHelper.getOwnedList(productType) { errorVo, ownedProductVos ->
            var status: ResultAPI?
            var receipts: ArrayList<IAPV4Receipt>? = null
            when(errorVo.errorCode) {
                IapHelper.IAP_ERROR_NONE -> {
                    receipts = arrayListOf<IAPV4Receipt>()
                    // On success, receipts is always a list, never null, even when nothing is
                    // owned.
                    if(ownedProductVos.isNullOrEmpty()) {
                        status = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                    } else {
                        // Owned items unknown to getProductInfo are skipped. For example, three
                        // owned items with one known pid give success with one receipt, and zero
                        // known pids give IAPV4NothingToRestore.
                        ownedProductVos.forEach { ownedProductVo ->
                            val product = getProductInfo(ownedProductVo.itemId) // product 에 없으면 구매 의미 없음
                            if(product != null) {
                                // Each receipt is built from a fresh PurchaseVo parsed from the
                                // owned item's jsonString.
                                val galaxyRestoreReceipt = GalaxyStoreReceipt(product, PurchaseVo(ownedProductVo.jsonString))
                                receipts.add(galaxyRestoreReceipt)
                            }
                        }
                        status = if(receipts.isNullOrEmpty()) {
                            ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                        } else {
                            ResultAPI()
                        }
                    }
                }
                else -> {
                    // On failure, receipts stays null and the message carries errorVo.dump().
                    status = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] GalaxyStore restore failed. " + errorVo.dump())
                }
            }

            // The flag is cleared before onRestoreFinish, as in the purchase flow.
            isRestoring = false

            IAPV4Impl.onRestoreFinish(status, receipts, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")

        // No isPurchasing or isRestoring check applies here, so a consume can run alongside a
        // purchase or restore.
        galaxyStoreHelper.consumeItem(marketPid) { errorVo, ownedProductVo ->
            val status: ResultAPI?
            var receipt: GalaxyStoreReceipt? = null

            // Success needs errorCode 0 and a returned item. If the item's pid is unknown to
            // getProductInfo, the result is still success but the receipt is null.
            if(errorVo.errorCode == IapHelper.IAP_ERROR_NONE && ownedProductVo != null) {
                val product = getProductInfo(ownedProductVo.itemId)
                if(product != null) {
                    receipt = GalaxyStoreReceipt(product, PurchaseVo(ownedProductVo.jsonString))
                }
                status = ResultAPI()
            } else {
                // Every failure, whatever the store errorCode, is reported as
                // IAPV4FinishMarketPidEmpty, and the original marketPid is passed to
                // onTransactionFinish in either case.
                status = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] GalaxyStore transactionFinish - not owned purchase item($marketPid) : " + errorVo.dump())
            }

            IAPV4Impl.onTransactionFinish(status, marketPid, receipt, listener)
        }
    }
}
