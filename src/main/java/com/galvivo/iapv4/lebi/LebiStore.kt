/*
 * Implements the Lebi market behind BaseMarketAPI as a single object that holds the helper, the
 * product list, the blacklist URLs and two busy flags. marketConnect must run first: it creates
 * mHelper and fills lebiStoreProducts, and the other methods read these lateinit fields. A
 * purchase runs from purchase to getBalanceInfo and then LebiStorePurchaseBalanceListener, which
 * either buys directly or opens the charge dialog, and it ends in finishPurchaseTransaction.
 * Restore and the transaction-finish methods read pending HIVE_LEBI entries from
 * IAPV4Impl.TransactionInfo, build LebiStoreReceipt objects from them and report through
 * IAPV4Impl. isPurchasing and isRestoring stop a purchase and a restore from overlapping, and the
 * finish methods and onDestroy reset them.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import java.net.URLEncoder

/**
 * Because this is a Kotlin object, one instance exists per process, and its flags and lateinit
 * fields are shared by every caller.
 */
object LebiStore : BaseMarketAPI() {
    /**
     * Set only in purchase() once every check has passed. It is cleared by
     * finishPurchaseTransaction, transactionFinish, transactionMultiFinish, onDestroy, and by
     * LebiStorePurchaseBalanceListener on a bad market pid.
     */
    internal var isPurchasing = false
    /**
     * restore() sets this when it finds at least one pending HIVE_LEBI transaction.
     * finishRestoreTransaction, transactionFinish, transactionMultiFinish and onDestroy clear it.
     */
    internal var isRestoring = false

    init {
        LoggerImpl.d("[HiveIAP] create LebiStore")
    }

    /**
     * Every marketConnect creates a new helper. If a method uses it before the first
     * marketConnect, the lateinit access throws UninitializedPropertyAccessException.
     */
    internal lateinit var mHelper: LebiStoreHelper
    /**
     * Assigned only when helper initialization succeeds with a non-null list. A later failed
     * connect leaves the earlier list in place.
     */
    internal lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>
    /**
     * Filled by the requestBlackListScheme callback in marketConnect, separately from product
     * initialization.
     */
    internal lateinit var lebiBlackListUrl: ArrayList<String>

    override fun marketConnect(listener: IAPV4MarketInfoListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore marketConnect")

        // Results from mHelper.initialize are posted through this handler, so setInitialized and
        // the listener run on the main thread.
        val handler = Handler(Looper.getMainLooper())

        // The helper is replaced before the market-data check, so even a connect that fails at
        // once swaps mHelper.
        mHelper = LebiStoreHelper()

        val lebiType = ArrayList<IAPV4.IAPV4Type>()
        lebiType.add(IAPV4.IAPV4Type.HIVE_LEBI)

        // Without market data from the base class, the connect fails at once with
        // IAPV4FailMarketConnect and initialize is never called.
        if(!isMarketValueInitialized())
        {
            setInitialized(false)
            val errMsg = "[HiveIAP] LebiStore market data is nothing."
            LoggerImpl.e(errMsg)
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    Code.IAPV4FailMarketConnect, errMsg), lebiType)
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $pid")
        }

        // Success needs both a success result and a non-null product list. In every other case the
        // Lebi error code is converted to its IAPV4 form in place before the same result object
        // reaches the listener.
        mHelper.initialize { result, products ->
            handler.post {
                if (result.isSuccess() && products != null) {
                    LoggerImpl.i("[HiveIAP] LebiStore market info load success")

                    lebiStoreProducts = products
                    setInitialized(true)

                    listener.onIAPV4MarketInfo(ResultAPI(), lebiType)
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore Initialize Failed : $result")

                    lebiIAPV4ErrorCodeConvert(result)
                    setInitialized(false)
                    listener.onIAPV4MarketInfo(result, lebiType)
                }
            }
        }

        // This request starts right after initialize and is not awaited, so the listener can be
        // notified before the blacklist is stored.
        mHelper.requestBlackListScheme { blackList ->
            lebiBlackListUrl = blackList
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore shopInfo")
        // Reads lebiStoreProducts directly, so it needs a successful marketConnect before it is
        // called.
        internalProductInfo("LebiStore", lebiStoreProducts, listener)
    }

    /**
     * Synchronized on the object, so two concurrent purchase calls cannot both pass the busy
     * checks before isPurchasing is set.
     */
    @Synchronized
    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore purchase")
        val handler = Handler(Looper.getMainLooper())
        // When both flags are set, the purchasing check wins and the caller gets
        // IAPV4InProgressPurchasing.
        if (isPurchasing) {
            val errMsg = "[HiveIAP] LebiStore purchase error: now Purchasing!"
            LoggerImpl.e(errMsg)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressPurchasing, errMsg), null, listener)
            return
        } else if (isRestoring) {
            val errMsg = "[HiveIAP] LebiStore purchase error: now Restoring!"
            LoggerImpl.e(errMsg)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressRestoring, errMsg), null, listener)
            return
        }

        // need HIVE login
        val account = HiveLifecycle.getAccount()
        // A missing uid or session opens the login UI and returns without setting isPurchasing.
        // The listener is then driven by LebiStorePurchaseSignInScreen.
        if (account.uid.isNullOrBlank() || account.uidSession.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            // Sensor-portrait or sensor-landscape is chosen from the current orientation of the
            // recent activity, so the sign-in UI opens in the same orientation.
            val payloadIntent = Intent()
            payloadIntent.putExtra(
                "hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            )

            HiveUiActivity.launch(HiveActivity.recentActivity, payloadIntent, LebiStorePurchaseSignInScreen(listener))
            return
        }

        isPurchasing = true

        // Balance is fetched first. LebiStorePurchaseBalanceListener compares it with the product price to
        // choose between the charge dialog and a direct purchase.
        getBalanceInfo(LebiStorePurchaseBalanceListener(marketPid, listener, iapPayload, handler))
    }

    /**
     * Restore does not contact the store. It only replays pending HIVE_LEBI entries already held
     * in IAPV4Impl.TransactionInfo.
     */
    override fun restore(listener: IAPV4RestoreListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore restore")

        if (isPurchasing) {
            val errMsg = "[HiveIAP] LebiStore restore error: now Purchasing!"
            LoggerImpl.e(errMsg)
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressPurchasing, errMsg), null, listener)
            return
        } else if (isRestoring) {
            val errMsg = "[HiveIAP] LebiStore restore error: now Restoring!"
            LoggerImpl.e(errMsg)
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressRestoring, errMsg), null, listener)
            return
        }

        // isRestoring also serves as the "found a Lebi entry" marker. It is set on the first match
        // and stays set for later ones.
        for (info in IAPV4Impl.TransactionInfo.get()) {
            if (info.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) {
                isRestoring = true
            }
        }

        if (isRestoring) {
            // finishRestoreTransaction can still report not-owned if none of the found entries
            // parses or matches a known product.
            finishRestoreTransaction(listener)
        } else {
            val errMsg = "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"
            LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    Code.IAPV4NothingToRestore, errMsg), null, listener)
        }
    }

    /**
     * Consumes one pending transaction. The entry is removed whether or not a receipt could be
     * built, so a bad entry is dropped rather than kept for a later call.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore transactionFinish : $marketPid")
        var result = ResultAPI()
        var purchaseInfo: LebiStorePurchaseInfo? = null
        var receipt: LebiStoreReceipt? = null
        val findTransaction: IAPV4Impl.TransactionInfo.Transaction? =
            IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)

        if (null != findTransaction) {
            try {
                // A receipt that cannot be parsed leaves purchaseInfo null, which leads to
                // RESPONSE_FAIL below.
                purchaseInfo = LebiStorePurchaseInfo(findTransaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $e")
            }

            val product = getProductInfo(findTransaction.marketPid)
            if (product != null && purchaseInfo != null ) {
                LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $findTransaction")
                LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ${findTransaction.marketPid}")

                result = ResultAPI()
                // The receipt carries the payload saved with the transaction, or an empty string
                // when none was saved.
                receipt = LebiStoreReceipt(product, findTransaction.iapPayload ?: "", purchaseInfo)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                val errMsg = "[HiveIAP] LebiStore invalid response data"

                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    Code.IAPV4LebiFinishFail, errMsg)
            }

            IAPV4Impl.TransactionInfo.remove(findTransaction)
        } else {
            LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
            val errMsg = "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"
            result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                Code.IAPV4LebiFinishFail, errMsg)
        }

        // Both flags are cleared on every path, including when the pid was not found, so any
        // finish call ends a running purchase or restore.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
    }

    /**
     * Each pid is handled as in transactionFinish. results and receipts stay index-aligned with
     * marketPidList, with a null receipt for each failed pid. An empty list still clears both
     * flags and reports empty lists.
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore transactionMultiFinish")
        val results = ArrayList<ResultAPI>()
        val receipts = ArrayList<IAPV4Receipt?>()
        // Declared outside the loop but reassigned on every branch, so each pid gets its own
        // result rather than the previous one.
        var result = ResultAPI()

        for (marketPid in marketPidList) {
            var receipt: LebiStoreReceipt? = null
            var purchaseInfo: LebiStorePurchaseInfo? = null

            LoggerImpl.d("[HiveIAP] LebiStore transactionMultiFinish : $marketPid")
            val findTransaction: IAPV4Impl.TransactionInfo.Transaction? =
                IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)

            if (null != findTransaction) {
                try {
                    purchaseInfo = LebiStorePurchaseInfo(findTransaction.receipt)

                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $e")
                }

                val product = getProductInfo(findTransaction.marketPid)
                if (product != null && purchaseInfo != null) {
                    LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $findTransaction")
                    LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ")

                    result = ResultAPI()
                    receipt = LebiStoreReceipt(product, findTransaction.iapPayload ?: "", purchaseInfo)
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                    val errMsg = "[HiveIAP] LebiStore invalid response data"
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL, Code.IAPV4LebiFinishFail, errMsg)
                }

                IAPV4Impl.TransactionInfo.remove(findTransaction)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
                val errMsg = "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    Code.IAPV4LebiFinishFail, errMsg)
            }

            results.add(result)
            receipts.add(receipt)
        }

        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionMultiFinish(results, marketPidList, receipts, listener)
    }

    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore balance")
        val handler = Handler(Looper.getMainLooper())
        // The handler lets LebiStoreBalanceCallback report the balance on the main
        // thread.
        mHelper.balance(LebiStoreBalanceCallback(handler, listener))
    }

    /**
     * Market selection is not offered for Lebi. It always answers NOT_SUPPORTED with a null type
     * list.
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore showPayment")
        val errMsg = "[HiveIAP] LebiStore showPayment not supported mIWXAPI"

        LoggerImpl.w(errMsg)
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                Code.IAPV4MarketNotSupportedAPI,
                errMsg), null)
    }


    /**
     * Without a uid and session, this opens the sign-in screen and returns. Otherwise it builds
     * the charge-page request from account, app and WeChat data and opens LebiStoreChargePage.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener)
    {
        LoggerImpl.d("[HiveIAP] LebiStore showCharge")
        val account = HiveLifecycle.getAccount()
        if (account.uid.isNullOrBlank() || account.uidSession.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")

            val payloadIntent = Intent()
            payloadIntent.putExtra(
                "hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            )

            HiveUiActivity.launch(HiveActivity.recentActivity, payloadIntent, LebiStoreShowChargeSignInScreen(listener))
            return
        }

        // Null account values become empty strings, so every key is present. Because this is a
        // HashMap, the joined pairs come out in no fixed order.
        val urlData: MutableMap<String, String> = HashMap()
        urlData["uid"] = account.uid ?: ""
        urlData["sessionKey_hive"] = account.uidSession ?: ""
        urlData["vid"] = account.vid ?: ""
        urlData["vid_type"] = account.vidType ?: ""
        urlData["sessionKey_lc"] = account.accessToken ?: ""
        urlData["appid"] = Configuration.getAppId()
        urlData["did"] = account.did ?: ""
        urlData["wid"] = LebiOnWXPay.wechatAppId
        // isWcht is Y only when the WeChat app id and the payment key are both non-blank and
        // isWechatAppInstalled returns true for the recent activity.
        if (LebiOnWXPay.wechatAppId.isNotBlank() && LebiOnWXPay.wechatPaymentKey.isNotBlank() && LebiOnWXPay.isWechatAppInstalled(HiveActivity.recentActivity)) {
            urlData["isWcht"] = "Y"
        } else {
            urlData["isWcht"] = "N"
        }
        urlData["accType"] = "i"
        // The uid session is sent twice, under sessionKey_hive and under sessionkey.
        urlData["sessionkey"] = account.uidSession ?: ""
        urlData["enable_cookie"] = "no"

        // request body for the charge page: key=value pairs, each value form-encoded, joined by '&'
        val params = urlData.entries.joinToString(separator = "&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

        // Form encoding turns a value such as "a b&c" into "a+b%26c", so an ampersand inside a
        // value cannot split a pair.
        val payloadIntent = Intent()
        payloadIntent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            HiveActivity.recentActivity, payloadIntent, LebiStoreChargePage(params, listener))
    }

    /**
     * Clears readiness and both flags before delegating to the base class, so a later
     * marketConnect must succeed before setInitialized(true) holds again.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] LebiStore destroy")
        setInitialized(false)
        isPurchasing = false
        isRestoring = false
        super.onDestroy(activity)
    }

    /**
     * The common end of a purchase. A receipt is built only when the result is a success, the pid
     * maps to a product and purchaseInfo is non-null. A success result is passed on unchanged even
     * when no receipt could be built.
     */
    internal fun finishPurchaseTransaction(
        result: ResultAPI,
        marketPid: String,
        iapPayload: String?,
        purchaseInfo: LebiStorePurchaseInfo?,
        purchaseListener: IAPV4PurchaseListener
    )
    {
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $result")
        var receipt: LebiStoreReceipt? = null
        val product = getProductInfo(marketPid)

        if (result.isSuccess() && product != null && purchaseInfo != null) {
            receipt = LebiStoreReceipt(product, iapPayload, purchaseInfo, false)
        }

        // Only isPurchasing is cleared here, and it is cleared before the listener is called.
        // isRestoring is left as it is.
        isPurchasing = false
        IAPV4Impl.onPurchaseFinish(result, receipt, purchaseListener)
    }

    /**
     * Builds a receipt for each HIVE_LEBI entry that parses and matches a product. Entries are not
     * removed here; transactionFinish or transactionMultiFinish removes them.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener)
    {
        var result = ResultAPI()
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")

        val receipts = ArrayList<IAPV4Receipt>()
        for (info in IAPV4Impl.TransactionInfo.get()) {
            if (info.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) {
                var purchaseInfo: LebiStorePurchaseInfo? = null

                try {
                    purchaseInfo = LebiStorePurchaseInfo(info.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                }

                val product = getProductInfo(info.marketPid)
                if (product != null && purchaseInfo != null) {
                    val receipt = LebiStoreReceipt(product, info.iapPayload ?: "", purchaseInfo)
                    receipts.add(receipt)
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                }
            }
        }

        // If every entry fails to parse or match, the result is the same not-owned result as
        // having no entries. For example, two entries where one has an unknown pid give success
        // with one receipt.
        if (receipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] LebiStore restore not owned.")
            result = ResultAPI(
                ResultAPI.RESTORE_NOT_OWNED,
                ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore not owned")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(result, null, restoreListener)
        } else {
            isRestoring = false
            LoggerImpl.i("[HiveIAP] LebiStore restore success: ${receipts.size}")
            result = ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.Success, "[HiveIAP] LebiStore restore success: ${receipts.size}")
            IAPV4Impl.onRestoreFinish(result, receipts, restoreListener)
        }
    }

    /**
     * Maps each listed IAPLebi code to its IAPV4Lebi counterpart in place. It then sets the
     * message to the localized string for the new code, or to the code name when none is found.
     * Codes not listed return early with code and message unchanged.
     */
    internal fun lebiIAPV4ErrorCodeConvert(result: ResultAPI)
    {
        when (result.code) {
            Code.IAPLebiInitializeNetworkError -> {
                result.code = Code.IAPV4LebiInitializeNetworkError
            }
            Code.IAPLebiInitializeJsonException -> {
                result.code = Code.IAPV4LebiInitializeJsonException
            }
            Code.IAPLebiPurchaseNetworkError -> {
                result.code = Code.IAPV4LebiPurchaseNetworkError
            }
            Code.IAPLebiPurchaseJsonException -> {
                result.code = Code.IAPV4LebiPurchaseJsonException
            }
            Code.IAPLebiVerifyOrderNetworkError -> {
                result.code = Code.IAPV4LebiVerifyOrderNetworkError
            }
            Code.IAPLebiVerifyOrderJsonException -> {
                result.code = Code.IAPV4LebiVerifyOrderJsonException
            }
            Code.IAPLebiBalanceNetworkError -> {
                result.code = Code.IAPV4LebiBalanceNetworkError
            }
            Code.IAPLebiBalanceParamJsonException -> {
                result.code = Code.IAPV4LebiBalanceParamJsonException
            }
            Code.IAPLebiPostException -> {
                result.code = Code.IAPV4LebiPostException
            }
            Code.IAPLebiInternalRequestException -> {
                result.code = Code.IAPV4LebiInternalRequestException
            }
            Code.IAPLebiRestoreNetworkError -> {
                result.code = Code.IAPV4LebiRestoreNetworkError
            }
            else -> return
        }
        result.message = Resource.getString(result.code.key)
            ?: result.code.name
    }
}
