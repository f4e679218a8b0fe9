/*
 * Links the Xiaomi payment SDK to the shared purchase flow of BaseMarketAPI and IAPV4Impl.
 * marketConnect must run first: it creates the helper that purchase depends on and sets
 * initialized. A purchase calls the SDK pay method, and on success builds a JSON receipt, stores
 * it as a Xiaomi transaction in IAPV4Impl.TransactionInfo and reports it. restore and the two
 * finish methods later read those stored transactions back and rebuild receipts; the finish
 * methods also remove them. The isPurchasing and isRestoring flags are shared by every method to
 * turn away overlapping purchase and restore calls, and the finish methods clear both.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.xiaomi.gamecenter.sdk.MiCommplatform
import org.json.JSONException
import org.json.JSONObject

/**
 * As a singleton object, the two flags and the helper are shared by every caller in the process.
 */
internal object XiaomiStore : BaseMarketAPI() {
    /* ing 관련 */
    private var isPurchasing: Boolean = false
    /**
     * Set by restore when at least one stored Xiaomi transaction exists; cleared by
     * finishRestoreTransaction and by both finish methods.
     */
    private var isRestoring: Boolean = false

    /* Xiaomi Helper */
    internal lateinit var xiaomiStoreHelper: XiaomiStoreHelper

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore marketConnect")

        // A fresh helper replaces any earlier one on every connect, and it is created before the
        // SDK check so it is set even on the failure paths.
        xiaomiStoreHelper = XiaomiStoreHelper()

        // The list always holds only XIAOMI_APPSTORE and is passed back on every outcome, failures
        // included.
        val supportMarketList = ArrayList<IAPV4Type>()
        supportMarketList.add(IAPV4Type.XIAOMI_APPSTORE)

        if (!xiaomiStoreHelper.checkXiaomiSDKAvailable()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore checkXiaomiSDKAvailable is false.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] XiaomiStore initialize not supported market"),
                supportMarketList
            )
            return
        }

        // Connect fails only when both pid lists are empty. For example, no one-time pids plus one
        // subscription pid still succeeds, although the log loop below prints only the one-time
        // pids.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] XiaomiStore pids is nothing"),
                supportMarketList
            )
            return
        }

        market.marketPidList.forEach { pid ->
            LoggerImpl.i(null, "[HiveIAP] XiaomiStore pid : $pid")
        }
        isInitialized = true
        listener.onIAPV4MarketInfo(ResultAPI(), supportMarketList)
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore getProductInfo")
        // Delegates to the shared base lookup with an empty extra list, tagged with the store
        // name.
        internalProductInfo("XiaomiStore", ArrayList(), listener)
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        // Checks run in a fixed order: purchasing, then restoring, then Xiaomi login. Each
        // rejection reports a null receipt and returns without changing either flag.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] XiaomiStore purchase error: now Purchasing!"),
                null,
                listener
            )
            return
        }
        else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] XiaomiStore purchase error: now Restoring!"),
                null,
                listener
            )
            return
        } else if (!xiaomiStoreHelper.checkMiLogin()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, "[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn"), null, listener)
            return
        }
        else {
            LoggerImpl.d("[HiveIAP] XiaomiStore purchase")
        }

        internalPurchase(marketPid, iapPayload, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] XiaomiStore restore error: now Purchasing!"),
                null,
                listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] XiaomiStore restore error: now Restoring!"),
                null,
                listener
            )
            return
        }

        // Scans every stored transaction. The flag becomes true if any of them belongs to the
        // Xiaomi market, and it stays set until finishRestoreTransaction clears it.
        IAPV4Impl.TransactionInfo.get().forEach { transaction ->
            if (transaction.marketId == IAPV4Type.XIAOMI_APPSTORE.value) {
                isRestoring = true
            }
        }

        if (isRestoring) finishRestoreTransaction(listener)
        else {
            LoggerImpl.i("[HiveIAP] XiaomiStore restore transaction is nothing")
            // This path is reached with isRestoring still false, so there is nothing to reset.
            IAPV4Impl.onRestoreFinish(
                ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] XiaomiStore restore HIVEIAP_RESTORE_NOT_OWNED"),
                null,
                listener
            )
        }
    }

    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        // A blank pid, or a pid with no product info, is rejected below with INVALID_PARAM, and
        // the SDK is never called.
        val productInfo = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] XiaomiStore purchase marketPid: $marketPid")
        if (marketPid.isNotBlank() && productInfo != null) {
            // Set before the SDK call so that a second purchase made while the pay screen is open
            // is rejected; the callback clears it on both outcomes.
            isPurchasing = true

            // Each purchase buys a quantity of 1. The Xiaomi uid is read now so the receipt built
            // in the callback records the account that started the payment.
            val miBuyInfo = xiaomiStoreHelper.createMiBuyInfo(marketPid, 1)
            val xiaomiUid = xiaomiStoreHelper.getXiaomiUid()
            LoggerImpl.d("[HiveIAP] XiaomiStore internalPurchase cpOrderId ${miBuyInfo.cpOrderId}, xiaomiUid $xiaomiUid")

            MiCommplatform.getInstance().miUniPay(HiveActivity.recentActivity, miBuyInfo) { code ->
                // 0 means the payment succeeded
                if (code == 0) {
                    // A missing account uid or vid is stored as an empty string. A JSONException
                    // is only printed, which leaves the receipt partially filled.
                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put(HiveKeys.KEY_cpOrderId, miBuyInfo.cpOrderId)
                        jsonObject.put(HiveKeys.KEY_uid, HiveLifecycle.getAccount().uid ?: "")
                        jsonObject.put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid ?: "")
                        jsonObject.put(HiveKeys.KEY_productCode, miBuyInfo.productCode)
                        jsonObject.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The JSON string becomes the purchase info. Its originalJson is what gets
                    // stored and is parsed again by restore and finish.
                    val purchaseInfo = XiaomiStorePurchaseInfo(jsonObject.toString())

                    // The transaction is stored before the listener hears of success. It therefore
                    // persists, and restore can return it, until transactionFinish or
                    // transactionMultiFinish removes it.
                    IAPV4Impl.TransactionInfo.add(IAPV4Impl.TransactionInfo.Transaction(IAPV4Type.XIAOMI_APPSTORE.value, marketPid).apply {
                        this.serverId = Configuration.serverId
                        this.iapPayload = iapPayload
                        this.purchaseVid = purchaseInfo.vid
                        this.receipt = purchaseInfo.originalJson
                    })

                    // Only this purchase receipt passes isRestore = false; the receipts built by
                    // restore and finish use the constructor default.
                    val receiptData = XiaomiStoreReceipt(productInfo, purchaseInfo, iapPayload, isRestore = false)

                    IAPV4Impl.onPurchaseFinish(ResultAPI(), receiptData, listener)
                }
                else {
                    // The SDK code is appended to the message, and no transaction is stored on
                    // this path.
                    IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] XiaomiStore purchase failed. $code"), null, listener)
                }

                isPurchasing = false
            }
        } else {
            LoggerImpl.w("[HiveIAP] XiaomiStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] XiaomiStore purchase error: need product info for market pid"), null, listener)
        }
    }

    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore finish restore transaction")

        val receipts = ArrayList<IAPV4Receipt?>()

        IAPV4Impl.TransactionInfo.get().forEach { transaction ->
            if (transaction.marketId == IAPV4Type.XIAOMI_APPSTORE.value) {
                var restoreInfo: XiaomiStorePurchaseInfo? = null
                try {
                    // A stored receipt that fails to parse, or whose pid has no product info, is
                    // skipped with a warning instead of failing the whole restore. For example,
                    // three stored transactions with one bad record yield two receipts.
                    restoreInfo = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) { LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data: $e") }
                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo != null && restoreInfo != null) {
                    val iapResultData = XiaomiStoreReceipt(productInfo, restoreInfo, transaction.iapPayload ?: "")
                    receipts.add(iapResultData)
                } else {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data")
                }
            }
        }

        // Both branches clear isRestoring. An empty list is reported as RESTORE_NOT_OWNED with a
        // null receipt list.
        if (receipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] XiaomiStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(
                ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] XiaomiStore restore not owned"),
                null,
                restoreListener
            )
        } else {
            isRestoring = false
            LoggerImpl.i("[HiveIAP] XiaomiStore restore success: ${receipts.size}")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] XiaomiStore restore success: ${receipts.size}"), receipts, restoreListener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionFinish : $marketPid")

        val resultAPI: ResultAPI
        var resultReceipt: XiaomiStoreReceipt? = null

        // The transaction is looked up by market value and pid together, so a pid stored under
        // another market is not found here.
        val transaction = IAPV4Impl.TransactionInfo.get(IAPV4Type.XIAOMI_APPSTORE.value, marketPid)
        if (transaction != null) {
            var iapPurchaseInfo: XiaomiStorePurchaseInfo? = null
            try {
                iapPurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) { LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e") }
            val iapProductInfo = getProductInfo(transaction.marketPid)
            // Both the parsed receipt and the product info are required. If either is missing, the
            // call reports RESPONSE_FAIL with a null receipt.
            if (iapProductInfo != null && iapPurchaseInfo != null) {

                LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ${transaction.marketPid}")

                resultAPI = ResultAPI()
                resultReceipt = XiaomiStoreReceipt(iapProductInfo, iapPurchaseInfo, transaction.iapPayload ?: "")
            } else {
                LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")
            }
            // The transaction is removed whether or not it parsed, so a bad record cannot block
            // later finishes or show up again in restore.
            IAPV4Impl.TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $marketPid")
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $marketPid")
        }

        // Both flags are cleared unconditionally, even when no transaction matched the pid.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionFinish(resultAPI, marketPid, resultReceipt, listener)
    }

    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish")

        // Both lists stay parallel to marketPidList: index i holds the result and the receipt
        // (null on failure) for the i-th pid. For example, ["a","b"] with only "a" stored gives
        // [success, RESPONSE_FAIL] and [receipt, null].
        val resultList = ArrayList<ResultAPI?>()
        val resultReceiptList = ArrayList<IAPV4Receipt?>()

        marketPidList.forEach { marketPid ->
            LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish : $marketPid")

            var resultAPI: ResultAPI? = null
            var resultReceipt: XiaomiStoreReceipt? = null

            // Each pid goes through the same lookup, parse, product check and removal as
            // transactionFinish, and one pid's failure does not stop the loop.
            val transaction = IAPV4Impl.TransactionInfo.get(IAPV4Type.XIAOMI_APPSTORE.value, marketPid)
            if (transaction != null) {
                var iapPurchaseInfo: XiaomiStorePurchaseInfo? = null
                try {
                    iapPurchaseInfo = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) { LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e") }
                val iapProductInfo = getProductInfo(transaction.marketPid)
                if (iapProductInfo != null && iapPurchaseInfo != null) {

                    LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ")

                    resultAPI = ResultAPI()
                    resultReceipt = XiaomiStoreReceipt(iapProductInfo, iapPurchaseInfo, transaction.iapPayload ?: "")
                } else {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")
                    resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")
                }
                IAPV4Impl.TransactionInfo.remove(transaction)
            } else {
                LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $marketPid")
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $marketPid")
            }

            // Exactly one entry is added to each list per pid, failures included, which keeps the
            // indexes aligned.
            resultList.add(resultAPI)
            resultReceiptList.add(resultReceipt)
        }

        // The flags are cleared once, after the loop, even if every pid failed.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionMultiFinish(resultList, marketPidList, resultReceiptList, listener)
    }
}
