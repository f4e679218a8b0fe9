/*
 * Connects the IAPV4 layer to the vivo union payment SDK as a singleton market. marketConnect
 * creates the helper and registers the missed-order handler; purchase has the server sign the
 * order fields, then opens vivo payment; and a successful payment becomes a Transaction in
 * TransactionInfo. Before each payment the product JSON is stored in a property file under a fresh
 * cpOrderNumber, and the pay callback removes it, so an entry that outlives the callback marks an
 * order whose result never arrived. Missed-order queries from getProductInfo, restore and onResume
 * feed the handler, which turns such entries into reorder transactions that restore and
 * transactionFinish later read back as receipts. The isPurchasing and isRestoring flags keep a
 * purchase and a restore from overlapping.
 */
package com.galvivo.iapv4.vivo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.PropertyManager
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.IAPV4.IAPV4Type.VIVO_APPSTORE
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo.Transaction
import com.galvivo.iapv4.IAPV4Network
import com.galvivo.standalone.HiveLifecycle
import com.vivo.unionsdk.open.MissOrderEventHandler
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoUnionSDK
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * China market store
 */
object VivoStore : BaseMarketAPI() {
    /**
     * Name of the property file that maps each cpOrderNumber to the JSON of the product being
     * bought; it is written by saveVivoPurchaseConfig and cleared by removeVivoPurchaseConfig.
     */
    private const val VIVO_PURCHASE_CONFIG = "vivopurchaseconfig.dat"

    /**
     * Set inside restore's delayed callback when a vivo transaction exists, and cleared by
     * finishRestoreTransaction or transactionFinish; purchase and restore refuse to start while it
     * is true.
     */
    private var isRestoring = false
    /**
     * True from the moment internalPurchase commits to an order until the signature or pay
     * callback, a JSON failure, or transactionFinish clears it; purchase, restore and onResume all
     * check it.
     */
    private var isPurchasing = false

    /**
     * Created only in marketConnect; the missed-order handler, internalPurchase and
     * transactionFinish use it, so calling any of them first throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var vivoStoreHelper: VivoStoreHelper

    /**
     * Receives the orders vivo reports as not yet completed, in reply to queryMissOrderResult. An
     * order whose cpOrderNumber still has a saved config entry becomes a pending reorder
     * transaction; an order with no entry is reported complete at once. Null and empty lists are
     * ignored.
     */
    private val missOrderEventHandler = MissOrderEventHandler { list ->
        list ?: return@MissOrderEventHandler

        if (list.isEmpty()) return@MissOrderEventHandler

        LoggerImpl.d("[HiveIAP] VivoStore missOrdmissOrdererEventHandler list : $list")

        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler list size : ${list.size}")

        // Keeps only the OrderResultInfo elements; any other object in the list is dropped without
        // a log line.
        val orderInfos = list.filterIndexed { _, obj -> obj is OrderResultInfo }
                .map { it as OrderResultInfo }
        orderInfos.forEach {
            LoggerImpl.i("[HiveIAP] VivoStore MissOrderEventHandler cpOrderNumber ${it.cpOrderNumber}")

            // A non-empty value means internalPurchase started this order and its pay callback
            // never removed the entry.
            val config = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG).get(it.cpOrderNumber)
            if (!config.isNullOrEmpty()) {
                try {
                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product is not null.")
                    val jsonObject = JSONObject(config)
                    val productId = jsonObject.optString("marketPid")
                    val price = jsonObject.optString("price").toDoubleOrNull()?.let { (it * 100).roundToInt().toString() }.orEmpty()
                    // If a transaction for the same product already holds a receipt with this
                    // cpOrderNumber, the order is already tracked: the entry is removed and the
                    // handler goes on to the next order without adding a second transaction. A stored receipt with
                    // an empty or different cpOrderNumber does not stop a new transaction from
                    // being added below.
                    if (TransactionInfo.isContains(VIVO_APPSTORE.value, productId)) {
                        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction, marketPid : $productId")
                        val transaction = TransactionInfo.get(VIVO_APPSTORE.value, productId)
                        transaction?.let { foundTransaction ->
                            LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction")
                            val receiptInfo = VivoStorePurchaseInfo(foundTransaction.receipt)
                            if (receiptInfo.cpOrderNumber.isNotEmpty()) {
                                if (receiptInfo.cpOrderNumber == it.cpOrderNumber) {
                                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction and cpOrderNumber exist ${receiptInfo.cpOrderNumber}")
                                    removeVivoPurchaseConfig(it.cpOrderNumber)
                                    return@forEach
                                }
                            }
                        } ?: LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has no transaction")


                    }
                    // Builds a receipt shaped like the one internalPurchase makes on success, but
                    // it has no uid or vid, its price comes from the saved product JSON (in
                    // hundredths, as internalPurchase sends it), and is_reorder is true.
                    // transactionFinish later passes that flag to reportOrderComplete. productId and price are left out when the saved JSON
                    // lacks them.
                    val newReceiptInfoJson = JSONObject()

                    try {
                        put(newReceiptInfoJson, HiveKeys.KEY_transNo, it.transNo)
                        if (productId.isNotEmpty()) {
                            put(newReceiptInfoJson, HiveKeys.KEY_productId, productId)
                        }
                        put(newReceiptInfoJson, HiveKeys.KEY_cpOrderNumber, it.cpOrderNumber)
                        if (price.isNotEmpty()) {
                            put(newReceiptInfoJson, HiveKeys.KEY_productPrice, price)
                        }

                        put(newReceiptInfoJson, HiveKeys.KEY_is_reorder, true)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val newReceiptInfo = VivoStorePurchaseInfo(newReceiptInfoJson.toString())
                    // The receipt here is built without a vid key, and iapPayload is not set, so
                    // finishRestoreTransaction and transactionFinish fall back to an empty payload
                    // for this transaction.
                    val newTransaction = Transaction(VIVO_APPSTORE.value, productId).apply {
                        serverId = Configuration.serverId
                        purchaseVid = newReceiptInfo.vid
                        receipt = newReceiptInfo.originalJson
                    }

                    TransactionInfo.add(newTransaction)
                    // The entry is removed only after the transaction is added, so a later
                    // missed-order query takes the reportOrderComplete path for the same order
                    // instead of converting it again.
                    removeVivoPurchaseConfig(it.cpOrderNumber)
                    // 기존 config 정보 : 삭제
                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler add transaction $newTransaction")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                // No saved entry means the pay callback or transactionFinish already removed it,
                // or the order did not come through internalPurchase. The order is reported
                // complete with the reorder flag true, and no transaction is created.
                vivoStoreHelper.reportOrderComplete(it.transNo, true)
                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler reportOrderComplete transNo $it")
            }
        }
    }


    /**
     * Must run before any purchase, restore or finish call because it creates vivoStoreHelper;
     * each call creates a new helper and registers the handler again. isInitialized becomes true
     * only when the SDK check passes and at least one product or subscription pid is configured.
     * The listener always receives the single VIVO_APPSTORE type, whatever the result.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore marketConnect")

        vivoStoreHelper = VivoStoreHelper()

        VivoUnionSDK.registerMissOrderEventHandler(HiveCoreInitializer.initContext, missOrderEventHandler)

        val apiTypes = ArrayList<IAPV4Type>().apply { add(VIVO_APPSTORE) }

        if (vivoStoreHelper.checkVivoSDKAvailable()) {
            if (market.marketPidList.isNotEmpty() || market.marketSubscriptionPidList.isNotEmpty()) {
                market.marketPidList.forEach { LoggerImpl.i(null, "[HiveIAP] VivoStore pid : $it") }

                isInitialized = true

                listener.onIAPV4MarketInfo(ResultAPI(), apiTypes)
            } else {
                LoggerImpl.e("[HiveIAP] VivoStore pids is nothing.")
                isInitialized = false

                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "(VivoStore pids is nothing)"), apiTypes)
            }
        } else {
            LoggerImpl.e("[HiveIAP] VivoStore checkVivoSDKAvailable is false.")
            isInitialized = false

            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "(VivoStore initialize not supported market)"), apiTypes)
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore getProductInfo")

        // Product details come from the base class with an empty extra list. The missed-order
        // query that follows lets the handler queue orders left over from earlier sessions.
        internalProductInfo("VivoStore", ArrayList(), listener)

        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        // A new purchase is rejected with IN_PROGRESS while another purchase or a restore is
        // running, and the store is not called.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "(VivoStore purchase error: now Purchasing!)"), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "(VivoStore purchase error: now Restoring!)"), null, listener)
            return
        }

        LoggerImpl.d("[HiveIAP] VivoStore purchase")

        internalPurchase(marketPid, iapPayload, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore restore")

        // Same guards as purchase, with the purchase check first, so the error code names
        // whichever operation is running.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "(VivoStore restore error: now Purchasing!)"), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "(VivoStore restore error: now Restoring!)"), null, listener)
            return
        }

        // The missed-order query is sent first so the handler can add reorder transactions. After
        // 2000 ms on the main looper the stored transactions are scanned, and isRestoring is set
        // only if at least one belongs to VIVO_APPSTORE.
        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)

        // Wait for the missed order query before collecting transactions to restore
        Handler(Looper.getMainLooper()).postDelayed({
            TransactionInfo.get().forEach {
                if (it.marketId == VIVO_APPSTORE.value) {
                    isRestoring = true
                }
            }

            if (isRestoring) {
                finishRestoreTransaction(listener)
            } else {
                LoggerImpl.i("[HiveIAP] VivoStore restore transaction is nothing")
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(VivoStore RESTORE_NOT_OWNED)"), null, listener)
            }
        }, 2000)
    }

    @Suppress("UNCHECKED_CAST")
    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        val product = getProductInfo(marketPid)

        LoggerImpl.i("[HiveIAP] VivoStore purchase marketPid: $marketPid")

        // A blank pid, or one with no product info, ends the purchase here before isPurchasing is
        // set, so no flag needs clearing.
        if (marketPid.isBlank() || product == null) {
            LoggerImpl.w("[HiveIAP] VivoStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "(VivoStore purchase error: need product info for market pid)"), null, listener)
            return
        }

        isPurchasing = true

        val appId = Configuration.chinaMarketVivoAppId
        // A random UUID serves as the cpOrderNumber. It keys the saved config entry and is
        // compared with the cpOrderNumber in later missed-order reports.
        val cpOrderNumber = UUID.randomUUID().toString()
        // The amount is in hundredths and is rounded, not truncated. For example, price 0.29 times
        // 100 gives 28.999999999999996, which roundToInt turns into 29 where toInt would give 28;
        // price 6.0 gives 600.
        val price = (product.price * 100).roundToInt().toString() // 1 : 0.01
        val callbackUrl = UrlManager.ChinaMarketCallbackUrl.vivo

        val productName = product.title
        val productDesc = product.description

        // The same appId, cpOrderNumber, price, names, callbackUrl and marketPid are later passed
        // to createPayInfo together with the signature the server returns for this JSON.
        val json = JSONObject()
        try {
            json.put("appid", Configuration.appId)
            json.put("vivo_app_id", appId)
            json.put("cp_order_number", cpOrderNumber)
            json.put("order_amount", price)

            json.put("product_name", productName)
            json.put("product_desc", productDesc)

            json.put("notify_url", callbackUrl)
            json.put("ext_info", marketPid)
        } catch (e: JSONException) {
            e.printStackTrace()
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore purchase error: fail create signature data)"), null, listener)
            isPurchasing = false
            return
        }

        // The callback runs asynchronously, so the log lines at the end of this method run right
        // after the request is sent, not after payment. A null or empty signature fails the
        // purchase before anything is saved.
        IAPV4Network.signature(IAPV4Network.REQUEST_NETWORK_API.REQUEST_SIGNATURE, json) { signature ->
            if (signature.isNullOrEmpty()) {
                IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore purchase error: fail create payInfo)"), null, listener)
                isPurchasing = false
                return@signature
            }

            val payInfo: VivoPayInfo = vivoStoreHelper.createPayInfo(appId, cpOrderNumber, productName, productDesc, price, callbackUrl, marketPid, signature)

            LoggerImpl.i("[HiveIAP] VivoStore purchase signature $signature")
            LoggerImpl.i("[HiveIAP] VivoStore purchase payInfo $payInfo")

            // Saved before payV2 so that, if the pay callback never runs, the missed-order handler
            // later finds this entry and rebuilds the transaction.
            saveVivoPurchaseConfig(cpOrderNumber, product.toJSON().toString())

            // The payment screen uses HiveActivity.recentActivity. Result code 0 is handled as
            // success, -1 as a cancellation, and -100 or any other code as a payment failure.
            VivoUnionSDK.payV2(HiveActivity.recentActivity, payInfo) { resultCode, orderResultInfo ->
                when (resultCode) {
                    0 -> {
                        LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess")

                        val purchaseDataJson = JSONObject()
                        try {
                            // uid and vid are added only when the current account has non-blank
                            // values. is_reorder false marks an order that came straight from
                            // payment, and price is the same hundredths string sent to vivo.
                            put(purchaseDataJson, HiveKeys.KEY_transNo, orderResultInfo.transNo)

                            if (!HiveLifecycle.account.uid.isNullOrBlank()) {
                                put(purchaseDataJson, HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                            }

                            if (!HiveLifecycle.account.vid.isNullOrBlank()) {
                                put(purchaseDataJson, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                            }

                            put(purchaseDataJson, HiveKeys.KEY_productId, marketPid)
                            put(purchaseDataJson, HiveKeys.KEY_cpOrderNumber, orderResultInfo.cpOrderNumber)
                            put(purchaseDataJson, HiveKeys.KEY_productPrice, price)

                            put(purchaseDataJson, HiveKeys.KEY_is_reorder, false)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val purchaseData = VivoStorePurchaseInfo(purchaseDataJson.toString())

                        val transaction = Transaction(VIVO_APPSTORE.value, marketPid).apply {
                            serverId = Configuration.serverId
                            this.iapPayload = iapPayload
                            purchaseVid = purchaseData.vid
                            receipt = purchaseData.originalJson
                        }

                        // The transaction is stored before the listener gets the receipt, so it
                        // stays in TransactionInfo until transactionFinish removes it.
                        TransactionInfo.add(transaction)

                        val receipt = VivoStoreReceipt(product, purchaseData, iapPayload, false)
                        IAPV4Impl.onPurchaseFinish(ResultAPI(), receipt, listener)
                        LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess transNo ${orderResultInfo.transNo}")
                        LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess orderResultInfo $orderResultInfo")
                    }
                    -1 -> {
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "(VivoStore resultCode:$resultCode)"), null, listener)
                    }
                    -100 -> {
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore resultCode:$resultCode)"), null, listener)
                    }
                    else -> {
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "(VivoStore resultCode:$resultCode)"), null, listener)
                    }
                }
                // Runs for every result code, because the entry is needed only while the pay
                // result is unknown; a failed or cancelled order leaves no trace for the
                // missed-order handler.
                removeVivoPurchaseConfig(cpOrderNumber)
                isPurchasing = false
            }
        }

        LoggerImpl.i("[HiveIAP] VivoStore purchase productName: ${product.title}")
        LoggerImpl.i("[HiveIAP] VivoStore purchase productDesc: ${product.description}")
        LoggerImpl.i("[HiveIAP] VivoStore purchase callbackUrl: ${UrlManager.ChinaMarketCallbackUrl.vivo}")
    }

    /**
     * Turns every VIVO_APPSTORE transaction into a receipt. A transaction whose receipt fails to
     * parse, or whose product is unknown, is skipped with a warning but stays stored. isRestoring
     * is cleared on both outcomes, and a list with no valid receipt is reported as nothing to
     * restore, not as an error.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore finish restore transaction")

        val receiptList = ArrayList<IAPV4Receipt>()

        TransactionInfo.get().forEach {
            if (it.marketId == VIVO_APPSTORE.value) {
                var purchaseInfo: VivoStorePurchaseInfo? = null
                try {
                    purchaseInfo = VivoStorePurchaseInfo(it.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] VivoStore invalid response data: $e")
                }

                val product = getProductInfo(it.marketPid)
                if (product != null && purchaseInfo != null) {
                    val receipt = VivoStoreReceipt(product, purchaseInfo, it.iapPayload ?: "")
                    receiptList.add(receipt)
                } else {
                    LoggerImpl.w("[HiveIAP] VivoStore invalid response data")
                }
            }
        }

        if (receiptList.isEmpty()) {
            LoggerImpl.i("[HiveIAP] VivoStore restore not owned.")
            isRestoring = false

            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "(VivoStore restore not owned)"), null, restoreListener)
            return
        }

        isRestoring = false
        LoggerImpl.i("[HiveIAP] VivoStore restore success: ${receiptList.size}")
        IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] VivoStore restore success: ${receiptList.size}"), receiptList, restoreListener)
    }

    /**
     * Reports the order complete to vivo with the receipt's reorder flag, removes its config
     * entry, then removes the transaction whatever the outcome. If parsing or reporting throws,
     * the transaction is still removed and the result is a response error with no receipt. Both
     * flags are reset even when no transaction matches marketPid.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] VivoStore transactionFinish : $marketPid")

        var resultApi: ResultAPI
        var iapReceipt: VivoStoreReceipt? = null

        // Only the one transaction found for this market and pid is finished per call.
        val transaction = TransactionInfo.get(VIVO_APPSTORE.value, marketPid)
        if (transaction != null) {
            var purchaseInfo: VivoStorePurchaseInfo? = null
            try {
                purchaseInfo = VivoStorePurchaseInfo(transaction.receipt)
                vivoStoreHelper.reportOrderComplete(purchaseInfo.transNo, purchaseInfo.isReOrder)
                removeVivoPurchaseConfig(purchaseInfo.cpOrderNumber)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data: $e")
                purchaseInfo = null
            }

            val product = getProductInfo(transaction.marketPid)
            if (product != null && purchaseInfo != null) {
                LoggerImpl.dL("[HiveIAP] VivoStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] VivoStore transaction consume : ${transaction.marketPid}")

                resultApi = ResultAPI()
                iapReceipt = VivoStoreReceipt(product, purchaseInfo, transaction.iapPayload ?: "")
            } else {
                LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data")
                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(VivoStore invalid response data)")
            }

            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] VivoStore transactionFinish consume - not owned purchase item : $marketPid")
            resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "(VivoStore transactionFinish - not owned purchase item : $marketPid)")
        }

        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionFinish(resultApi, marketPid, iapReceipt, listener)
    }

    /**
     * Skipped before initialization and while a purchase is in progress; otherwise it asks vivo
     * for missed orders, and the handler receives them asynchronously.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (isInitialized) {
            if (!isPurchasing) {
                VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
            }
        }
    }

    /**
     * Called from internalPurchase just before payV2. write() follows set, so the entry is stored
     * before payment opens.
     */
    internal fun saveVivoPurchaseConfig(cpOrderId: String, product: String) {
        val propertyManager = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        propertyManager.set(cpOrderId, product)
        propertyManager.write()
    }

    /**
     * Called from the pay callback, the missed-order handler and transactionFinish, so the same
     * cpOrderNumber may be removed more than once.
     */
    internal fun removeVivoPurchaseConfig(cpOrderId: String) {
        val propertyManager = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        propertyManager.remove(cpOrderId)
        propertyManager.write()
    }
}
