/*
 * Connects the Hive IAP v4 purchase flow to the Oppo game center SDK. marketConnect checks that
 * the SDK is usable and that pids are configured. purchase first fetches and caches the Oppo
 * ssoid, then pays through doPay with a random order id, and on success stores a Transaction in
 * the shared IAPV4Impl.TransactionInfo list. restore builds receipts from the stored Oppo
 * transactions without removing them; transactionFinish removes one. The isPurchasing and
 * isRestoring flags keep purchase and restore from overlapping.
 */
package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.nearme.game.sdk.GameCenterSDK
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.PayInfo
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import kotlin.math.roundToInt

/**
 * A singleton, so the flags and the cached ssoid below are shared by every caller for the life of
 * the process.
 */
object OppoStore : BaseMarketAPI() {
    /**
     * Set once a pay request is about to be sent and cleared in both doPay callbacks and in
     * transactionFinish; while true, purchase and restore answer with IN_PROGRESS.
     */
    private var isPurchasing = false
    private var isRestoring = false
    /**
     * The Oppo ssoid, fetched lazily by purchase and kept for later purchases; it stays null if
     * the fetch fails or the reply lacks "ssoid".
     */
    private var oppoUid: String? = null

    /**
     * A fresh helper is built on every marketConnect call; reading it before the first call
     * throws, as with any unset lateinit property.
     */
    private lateinit var oppoStoreHelper: OppoStoreHelper

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] OppoStore marketConnect")
        oppoStoreHelper = OppoStoreHelper()

        // Oppo is the only market reported, and the same one-element list is passed back on
        // success and on both failures.
        val markets = ArrayList<IAPV4Type>()
        markets.add(IAPV4Type.OPPO_APPMARKET)

        // Checked first, so a missing SDK is reported as NOT_SUPPORTED even when pids are
        // configured.
        if (!oppoStoreHelper.checkOppoSDKAvailable()) {
            LoggerImpl.e("[HiveIAP] OppoStore checkOppoSDKAvailable is false.")
            setInitialized(false)

            val resultAPI = ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                Code.IAPV4NotSupportedMarket,
                "(OppoStore initialize not supported market)"
            )
            listener.onIAPV4MarketInfo(resultAPI, markets)
            return
        } else if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] OppoStore pids is nothing.")
            setInitialized(false)

            val resultAPI = ResultAPI(
                ResultAPI.NETWORK,
                Code.IAPV4FailMarketConnect,
                "(OppoStore pids is nothing)"
            )
            listener.onIAPV4MarketInfo(resultAPI, markets)
            return
        }

        // Only the normal pid list is logged.
        for (pid in market.marketPidList) {
            LoggerImpl.i(null, "[HiveIAP] OppoStore pid : $pid")
        }

        setInitialized(true)
        listener.onIAPV4MarketInfo(ResultAPI(), markets)
    }


    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OppoStore getProductInfo")
        // Passes an empty list, so no product ids are named in the request.
        internalProductInfo("OppoStore", ArrayList(), listener)
    }


    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4PurchaseListener,
    ) {
        // A purchase or restore already running rejects the new call at once through
        // onPurchaseFinish with a null receipt.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OppoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressPurchasing,
                    "(OppoStore purchase error: now Purchasing!)"
                ), null, listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OppoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressRestoring,
                    "(OppoStore purchase error: now Restoring!)"
                ), null, listener
            )
            return
        }

        LoggerImpl.d("[HiveIAP] OppoStore purchase")
        // Set before the ssoid request, so a purchase or restore arriving meanwhile is rejected.
        isPurchasing = true
        // The ssoid is requested only when none is cached. Both the success and the failure
        // callback go on to internalPurchase, so a purchase still proceeds without a uid.
        if (oppoUid.isNullOrBlank()) {
            GameCenterSDK.getInstance().doGetTokenAndSsoid(object : ApiCallback {
                override fun onSuccess(resultMsg: String) {
                    LoggerImpl.i("[HiveIAP] OppoStore getOppoUid success")
                    try {
                        val json = JSONObject(resultMsg)
                        LoggerImpl.i("[HiveIAP] OppoStore getOppoUid json $json")
                        // getString throws when "ssoid" is missing; the catch leaves oppoUid
                        // unchanged and the purchase continues.
                        oppoUid = json.getString("ssoid")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    internalPurchase(marketPid, iapPayload, listener)
                }

                override fun onFailure(content: String, resultCode: Int) {
                    LoggerImpl.i("[HiveIAP] OppoStore getOppoUid fail content : $content, resultCode : $resultCode")
                    internalPurchase(marketPid, iapPayload, listener)
                }
            })
        } else {
            internalPurchase(marketPid, iapPayload, listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OppoStore restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OppoStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressPurchasing,
                    "(OppoStore restore error: now Purchasing!)"
                ), null, listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OppoStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressRestoring,
                    "(OppoStore restore error: now Restoring!)"
                ), null, listener
            )
            return
        }

        // Any stored transaction with the Oppo market id marks a restore as running. Stored
        // entries from other markets are ignored, so with only those the result is
        // RESTORE_NOT_OWNED.
        for (transaction in IAPV4Impl.TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.OPPO_APPMARKET.value) {
                isRestoring = true
            }
        }

        if (isRestoring) {
            // finishRestoreTransaction clears isRestoring on both of its outcomes.
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] OppoStore restore transaction is nothing")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    Code.IAPV4NothingToRestore,
                    "(OppoStore RESTORE_NOT_OWNED)"
                ), null, listener
            )
        }
    }

    /**
     * Shared by both ssoid paths. It validates the pid, builds the PayInfo, and turns the SDK
     * reply into a stored transaction and a receipt.
     */
    private fun internalPurchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4PurchaseListener,
    ) {
        // The lookup returns null when the pid has no loaded product info, and the purchase is
        // then rejected as an invalid parameter.
        val productInfo = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] OppoStore purchase marketPid: $marketPid")
        if (marketPid.isBlank() || productInfo == null) {
            LoggerImpl.w("[HiveIAP] OppoStore purchase error: need product info for market pid: $marketPid")
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.IAPV4EmptyParamMarketPID,
                    "(OppoStore purchase error: need product info for market pid)"
                ), null, listener
            )

            return
        }

        // purchase set the flag; a rejected pid clears it above, so it never stays stuck on.
        isPurchasing = true
        // The amount goes to the SDK in hundredths of the price, rounded: 8.2 * 100 is 819.999...,
        // which becomes 820; a price of 6.0 becomes 600.
        val amount = (productInfo.price * 100).roundToInt()

        LoggerImpl.i("[HiveIAP] OppoStore purchase price: " + productInfo.price)
        LoggerImpl.i("[HiveIAP] OppoStore purchase amount: $amount")

        val attachInfo = JSONObject()
        try {
            put(attachInfo, HiveKeys.KEY_market_pid, marketPid)
            // A missing ssoid is written as JSON null, so the key is always present in the attach
            // info.
            put(attachInfo, HiveKeys.KEY_oppoUid, oppoUid ?: JSONObject.NULL)
            put(attachInfo, HiveKeys.KEY_appId, Configuration.appId)
            LoggerImpl.i("[HiveIAP] OppoStore purchase attachInfo: $attachInfo")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // A random UUID serves as the order id. The success callback copies it into the receipt
        // JSON, which is the only link between the pay request and the stored receipt.
        val orderId = UUID.randomUUID().toString()
        // The attach info is sent as a JSON string. If a put failed above, the keys written before
        // the failure are still sent.
        val payInfo = PayInfo(orderId, attachInfo.toString(), amount)
        payInfo.productDesc = productInfo.description
        payInfo.productName = productInfo.title
        payInfo.callbackUrl = UrlManager.ChinaMarketCallbackUrl.oppo

        LoggerImpl.i("[HiveIAP] OppoStore purchase orderId: $orderId")
        LoggerImpl.i("[HiveIAP] OppoStore purchase productName: " + productInfo.title)
        LoggerImpl.i("[HiveIAP] OppoStore purchase productDesc: " + productInfo.description)
        LoggerImpl.i("[HiveIAP] OppoStore purchase callbackUrl: " + UrlManager.ChinaMarketCallbackUrl.oppo)

        // doPay takes the init context from HiveCoreInitializer rather than an Activity passed in
        // by the caller.
        GameCenterSDK.getInstance().doPay(
            HiveCoreInitializer.getInitContext(), payInfo, object : ApiCallback {
                override fun onSuccess(resultMsg: String) {
                    LoggerImpl.i("[HiveIAP] OppoStore purchase onSuccess resultMsg : $resultMsg")

                    // This builds a new object that shadows the request's attach info. It becomes
                    // the stored receipt, holding order id, Hive uid and vid when not blank,
                    // product id, and the ssoid when known.
                    val attachInfo = JSONObject()
                    try {
                        put(attachInfo, HiveKeys.KEY_orderId, orderId)
                        if (!HiveLifecycle.account.uid.isNullOrBlank()) {
                            put(attachInfo, HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                        }
                        if (!HiveLifecycle.account.vid.isNullOrBlank()) {
                            put(attachInfo, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                        }
                        put(attachInfo, HiveKeys.KEY_productId, marketPid)
                        if (!oppoUid.isNullOrBlank()) {
                            put(attachInfo, HiveKeys.KEY_oppoUid, oppoUid)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The receipt is parsed from this JSON, and its vid and raw JSON are copied
                    // into the transaction so restore and transactionFinish can rebuild the
                    // receipt later.
                    val receipt = OppoStorePurchaseInfo(attachInfo.toString())
                    val transaction = IAPV4Impl.TransactionInfo.Transaction(
                        IAPV4Type.OPPO_APPMARKET.value,
                        marketPid
                    )
                    transaction.serverId = Configuration.serverId
                    transaction.iapPayload = iapPayload
                    transaction.purchaseVid = receipt.vid
                    transaction.receipt = receipt.originalJson
                    // The transaction stays stored until transactionFinish removes it, and restore
                    // reports it again until then.
                    IAPV4Impl.TransactionInfo.add(transaction)

                    val data = OppoStoreReceipt(
                        productInfo, receipt, iapPayload,
                        false
                    )
                    // The listener is called before isPurchasing is cleared, so a purchase started
                    // from inside the callback is rejected as in progress.
                    IAPV4Impl.onPurchaseFinish(ResultAPI(), data, listener)
                    isPurchasing = false
                }

                override fun onFailure(resultMsg: String, resultCode: Int) {
                    LoggerImpl.i("[HiveIAP] OppoStore purchase onFailure resultMsg : $resultMsg, resultCode : $resultCode")
                    // Result code 1004 is reported as CANCELED with IAPV4CancelPayment; every
                    // other code is a RESPONSE_FAIL payment failure.
                    if (1004 != resultCode) {
                        val result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            Code.IAPV4FailPayment,
                            "(OppoStore resultCode:$resultCode)"
                        )
                        IAPV4Impl.onPurchaseFinish(result, null, listener)
                    } else {
                        val result = ResultAPI(
                            ResultAPI.CANCELED,
                            Code.IAPV4CancelPayment,
                            "(OppoStore resultCode:$resultCode)"
                        )
                        IAPV4Impl.onPurchaseFinish(result, null, listener)
                    }

                    isPurchasing = false
                }
            })
    }

    /**
     * Finish transactions for restored items.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        // Only restore calls this, and only after it has set isRestoring to true.
        LoggerImpl.d("[HiveIAP] OppoStore finish restore transaction")

        val receipts: MutableList<IAPV4Receipt> = ArrayList<IAPV4Receipt>()

        // Transactions are only read here and are never removed, so the same receipts come back on
        // every restore until transactionFinish runs.
        val transactionList: List<IAPV4Impl.TransactionInfo.Transaction> = IAPV4Impl.TransactionInfo.get()
        for (transaction in transactionList) {
            if (transaction.marketId == IAPV4Type.OPPO_APPMARKET.value) {
                var receipt: OppoStorePurchaseInfo? = null
                try {
                    // A stored receipt that cannot be parsed leaves receipt null, and that entry
                    // is skipped instead of failing the whole restore.
                    receipt = OppoStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] OppoStore invalid response data: $e")
                }

                // An entry is also skipped when its pid has no product info; for example, with two
                // Oppo transactions where one pid is unknown, one receipt is returned.
                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo == null || receipt == null) {
                    LoggerImpl.w("[HiveIAP] OppoStore invalid response data")
                    continue
                }

                val data: IAPV4Receipt = OppoStoreReceipt(
                    productInfo, receipt,
                    transaction.iapPayload ?: ""
                )
                receipts.add(data)
            }
        }

        // Reached when every Oppo entry was skipped, and reported as not owned just like having no
        // entries at all.
        if (receipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] OppoStore restore not owned.")
            isRestoring = false
            val result = ResultAPI(
                ResultAPI.RESTORE_NOT_OWNED,
                Code.IAPV4NothingToRestore,
                "(OppoStore restore not owned)"
            )
            IAPV4Impl.onRestoreFinish(result, null, restoreListener)
            return
        }

        // The flag is cleared before the listener runs, so the callback may start a new purchase
        // or restore.
        isRestoring = false
        LoggerImpl.i("[HiveIAP] OppoStore restore success: ${receipts.size}")
        IAPV4Impl.onRestoreFinish(
            ResultAPI(
                ResultAPI.SUCCESS,
                Code.Success,
                "[HiveIAP] OppoStore restore success: ${receipts.size}"
            ), receipts, restoreListener
        )
    }

    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener,
    ) {
        LoggerImpl.d("[HiveIAP] OppoStore transactionFinish : $marketPid")
        // Looks up the stored Oppo transaction for this pid. With no match, the call fails as not
        // owned, nothing is removed, and no receipt is returned.
        val transactionInfo = IAPV4Impl.TransactionInfo.get(IAPV4Type.OPPO_APPMARKET.value, marketPid)
        var result: ResultAPI
        var data: OppoStoreReceipt? = null
        if (transactionInfo != null) {
            var receipt: OppoStorePurchaseInfo? = null
            try {
                receipt = OppoStorePurchaseInfo(transactionInfo.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] OppoStore invalid transaction data: $e")
            }

            // A receipt is returned only when the stored JSON parses and the pid still has product
            // info; otherwise the result is RESPONSE_FAIL.
            val productInfo = getProductInfo(transactionInfo.marketPid)
            result = if (productInfo != null && receipt != null) {
                // 컨슘 완료
                LoggerImpl.dL("[HiveIAP] OppoStore transaction consume : $transactionInfo")
                LoggerImpl.dR("[HiveIAP] OppoStore transaction consume : " + transactionInfo.marketPid)
                data = OppoStoreReceipt(productInfo, receipt, transactionInfo.iapPayload ?: "")
                ResultAPI()
            } else {
                LoggerImpl.w("[HiveIAP] OppoStore invalid transaction data")
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    Code.IAPV4ResponseError,
                    "(OppoStore invalid response data)"
                )
            }

            // The transaction is removed whether or not it was valid, so a broken entry cannot be
            // returned by restore again.
            IAPV4Impl.TransactionInfo.remove(transactionInfo)
        } else {
            LoggerImpl.w("[HiveIAP] OppoStore transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                Code.IAPV4ResponseError,
                "(OppoStore transactionFinish - not owned purchase item : $marketPid)"
            )
        }

        // Both flags are cleared on every outcome. A finish call therefore also ends a purchase or
        // restore that is still marked as running.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(result, marketPid, data, listener)
    }
}
