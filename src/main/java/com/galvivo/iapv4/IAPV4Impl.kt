package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Network.REQUEST_NETWORK_API
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.objects
import com.prilerex.hiveprotocol.strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Behind IAPV4: the market the IAP server's list chose for this device, which every call goes to
 * (NotSupportMarket until a connect picks one), and what the markets report back. Purchases, restores and
 * finished transactions are logged to the IAP server before the game's listener hears them on the main
 * thread; the void calls skip the logs.
 */
internal object IAPV4Impl {
    /** IAPV4Type value of the selected market; 0 while none is. */
    var selectedMarket: Int = 0

    /** pidType of the market list call: it names the cached list and the product caches a changed market drops. */
    private const val MARKET_PID_TYPE = "consumable"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val mainHandler = Handler(Looper.getMainLooper())
    private var promotePurchaseMarketPid: String? = null

    private val marketAPI: BaseMarketAPI get() = marketAPI(IAPV4Type.findValue(selectedMarket))

    /**
     * The store object of each market type, touched only when its type is asked for. A store whose code is
     * not built yet stays NotSupportMarket until its line names it.
     */
    private fun marketAPI(type: IAPV4Type): BaseMarketAPI = when (type) {
        IAPV4Type.GOOGLE_PLAYSTORE -> PlayStore
        IAPV4Type.HIVE_LEBI -> com.galvivo.iapv4.lebi.LebiStore
        IAPV4Type.ONESTORE -> com.galvivo.iapv4.onestore.OneStore
        IAPV4Type.AMAZON_APPSTORE -> com.galvivo.iapv4.amazon.Amazon
        IAPV4Type.SAMSUNG_GALAXYSTORE -> com.galvivo.iapv4.samsung.GalaxyStore
        IAPV4Type.HUAWEI_APPGALLERY, IAPV4Type.HUAWEI_APPGALLERY_CHINA -> com.galvivo.iapv4.huawei.Huawei
        IAPV4Type.OPPO_APPMARKET -> com.galvivo.iapv4.oppo.OppoStore
        IAPV4Type.VIVO_APPSTORE -> com.galvivo.iapv4.vivo.VivoStore
        IAPV4Type.XIAOMI_APPSTORE -> com.galvivo.iapv4.xiaomi.XiaomiStore
        IAPV4Type.FACEBOOK_CLOUD_GAME -> com.galvivo.iapv4.facebook.FBCloudGame
        else -> NotSupportMarket
    }

    /**
     * The IAP server lists the markets for this device in its order of preference; the first one with a
     * store here is selected and connects, with the server's pid lists.
     */
    fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        scope.launch { IAPV4LogSender.send() }
        IAPV4Network.market(MARKET_PID_TYPE) { result, _, markets, pidType ->
            LoggerImpl.i("[HiveIAP] markets ($pidType): $result, ${markets.map { it.iapType }}")
            val market = markets.firstOrNull { marketAPI(it.iapType) !== NotSupportMarket } ?: markets.firstOrNull()
            when {
                !result.isSuccess -> listener.onIAPV4MarketInfo(result, null)
                market == null -> listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] no market for this device"), null)
                else -> {
                    val api = marketAPI(market.iapType)
                    selectedMarket = if (api === NotSupportMarket) 0 else market.iapType.value
                    api.market = market
                    api.marketConnect(listener)
                }
            }
        }
    }

    fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) = marketAPI.getProductInfo(listener)
    fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) = marketAPI.getSubscriptionProductInfo(listener)
    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4.IAPV4ProductInfoListener) =
        marketAPI.getMarketProductInfo(marketPidList, listener)

    fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) =
        prePurchase(marketPid, iapPayload) { it.purchase(marketPid, iapPayload, listener) }

    fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) =
        prePurchase(param.marketPid, param.iapPayload) { it.purchaseSubscription(param, listener) }

    fun voidPurchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) =
        marketAPI.purchase(marketPid, iapPayload, BaseMarketAPI.VoidPurchaseListener(listener).apply { isVoid = true })

    fun restore(listener: IAPV4.IAPV4RestoreListener) = marketAPI.restore(listener)
    fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) = marketAPI.restoreSubscription(listener)
    fun voidRestore(listener: IAPV4.IAPV4RestoreListener) =
        marketAPI.restore(BaseMarketAPI.VoidRestoreListener(listener).apply { isVoid = true })

    fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) =
        marketAPI.transactionFinish(marketPid, listener)
    fun voidTransactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) =
        marketAPI.transactionFinish(marketPid, BaseMarketAPI.VoidTransactionFinishListener(listener).apply { isVoid = true })
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) =
        marketAPI.transactionMultiFinish(marketPidList, listener)

    fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) = marketAPI.showMarketSelection(listener)
    fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) = marketAPI.getBalanceInfo(listener)
    fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) = marketAPI.showCharge(listener)

    /** A pid the store handed over for a promoted purchase, given once. */
    fun setPromotePurchaseMarketPid(marketPID: String) { promotePurchaseMarketPid = marketPID }

    fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener) {
        val marketPid = promotePurchaseMarketPid.also { promotePurchaseMarketPid = null }
        if (marketPid.isNullOrBlank()) {
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] no promoted purchase"), "")
        } else {
            listener.onIAPV4CheckPromotePurchase(ResultAPI(), marketPid)
        }
    }

    /** The id stores keep with a purchase to tie it to the account. */
    fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? = account.getAccountUuid()

    fun createAnalyticsRevenue(receipt: IAPV4.IAPV4Receipt) = receipt.product.run {
        AnalyticsImpl.AnalyticsRevenue(price, currency, receipt.uniqueId, marketPid, title, description, receipt.quantity, receipt.revenue)
    }

    fun onPurchaseFinish(result: ResultAPI, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] onPurchaseFinish: $result")
        val logged = logged(result, (listener as? BaseMarketAPI.VoidPurchaseListener)?.isVoid, listOfNotNull(receipt))
        sendLogs(logged, REQUEST_NETWORK_API.REQUEST_PURCHASE, false) { listener.onIAPV4Purchase(result, receipt) }
    }

    fun onRestoreFinish(result: ResultAPI, receiptList: List<IAPV4.IAPV4Receipt?>?, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] onRestoreFinish: $result")
        val receipts = receiptList?.filterNotNull()
        val logged = logged(result, (listener as? BaseMarketAPI.VoidRestoreListener)?.isVoid, receipts.orEmpty())
        sendLogs(logged, REQUEST_NETWORK_API.REQUEST_PURCHASE, true) { listener.onIAPV4Restore(result, receipts?.let { ArrayList(it) }) }
    }

    fun onTransactionFinish(result: ResultAPI, marketPid: String, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.i("[HiveIAP] onTransactionFinish: $marketPid, $result")
        val logged = logged(result, (listener as? BaseMarketAPI.VoidTransactionFinishListener)?.isVoid, listOfNotNull(receipt))
        sendLogs(logged, REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, false) { listener.onIAPV4TransactionFinish(result, marketPid) }
    }

    fun onTransactionMultiFinish(
        resultList: List<ResultAPI?>,
        marketPidList: ArrayList<String>,
        receiptList: List<IAPV4.IAPV4Receipt?>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.i("[HiveIAP] onTransactionMultiFinish: $marketPidList")
        val logged = receiptList.filterIndexed { index, _ -> resultList.getOrNull(index)?.isSuccess == true }.filterNotNull()
        sendLogs(logged, REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, false) {
            listener.onIAPV4TransactionMultiFinish(ArrayList(resultList.filterNotNull()), marketPidList)
        }
    }

    fun onResume(activity: Activity) = marketAPI.onResume(activity)
    fun onPause(activity: Activity) = marketAPI.onPause(activity)
    fun onDestroy(activity: Activity) = marketAPI.onDestroy(activity)
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        marketAPI.onActivityResult(activity, requestCode, resultCode, data)

    /**
     * A purchase first tells the IAP server its pid and payload (pre-purchase): the server gives the payload
     * back with the purchase's log, or with a later restore's.
     */
    private fun prePurchase(marketPid: String, iapPayload: String?, purchase: (BaseMarketAPI) -> Unit) {
        val api = marketAPI
        if (api === NotSupportMarket) return purchase(api)
        scope.launch {
            IAPV4Network.purchase(REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE,
                JSONObject().put(HiveKeys.KEY_market_pid, marketPid).put(HiveKeys.KEY_iap_payload, iapPayload))
            mainHandler.post { purchase(api) }
        }
    }

    /** The receipts to log: those of a success, none of a void call. */
    private fun logged(result: ResultAPI, isVoid: Boolean?, receipts: List<IAPV4.IAPV4Receipt>) =
        if (result.isSuccess && isVoid != true) receipts else emptyList()

    /** Logs the receipts to the IAP server in turn (kept logs first), then answers on the main thread. */
    private fun sendLogs(receipts: List<IAPV4.IAPV4Receipt>, api: REQUEST_NETWORK_API, isRestore: Boolean, answer: () -> Unit) {
        if (receipts.isEmpty()) {
            mainHandler.post(answer)
            return
        }
        scope.launch {
            IAPV4LogSender.send()
            sendPurchaseLog(receipts.toTypedArray(), api, isRestore) { mainHandler.post(answer) }
        }
    }

    /** One market's entry of the IAP server's list: its type and the pids it sells. */
    class IAPV4Market(json: JSONObject) {
        val iapType = IAPV4Type.findValue(json.optInt("market_id"))
        val marketPidList = json.optJSONArray("market_pid_list").strings()
        val marketSubscriptionPidList = json.optJSONArray("market_subs_pid_list").strings()
    }

    /**
     * Purchases a store cannot report again, kept in a file until their transaction is finished so that
     * restore can hand them back.
     */
    object TransactionInfo {
        private const val KEY_TRANSACTIONS = "iapv4.transactions"
        private val property = Property("hiveiapv4transactions.dat")
        private val transactions: MutableList<Transaction> by lazy {
            val saved = property.getValue(KEY_TRANSACTIONS)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
            saved.objects().mapTo(ArrayList()) { Transaction(it) }
        }

        @Synchronized fun get(): List<Transaction> = transactions.toList()
        @Synchronized fun get(marketId: Int, marketPid: String) = transactions.firstOrNull { it.marketId == marketId && it.marketPid == marketPid }
        @Synchronized fun isContains(marketId: Int, marketPid: String) = get(marketId, marketPid) != null
        @Synchronized fun add(transaction: Transaction) = save { transactions += transaction }
        @Synchronized fun remove(transaction: Transaction) = save { transactions -= transaction }

        private fun save(change: () -> Unit) {
            change()
            property.setValue(KEY_TRANSACTIONS, JSONArray(transactions.map { it.toJSON() }).toString())
            property.writeProperties()
        }

        class Transaction(val marketId: Int, val marketPid: String) {
            var serverId: String? = null
            var iapPayload: String? = null
            var purchaseVid: String? = null
            var receipt: String = ""

            internal constructor(json: JSONObject) : this(json.getInt("market_id"), json.getString("market_pid")) {
                serverId = json.opt("server_id") as String?
                iapPayload = json.opt("iap_payload") as String?
                purchaseVid = json.opt("purchase_vid") as String?
                receipt = json.optString("receipt")
            }

            internal fun toJSON(): JSONObject = JSONObject().put("market_id", marketId).put("market_pid", marketPid)
                .put("server_id", serverId).put("iap_payload", iapPayload).put("purchase_vid", purchaseVid).put("receipt", receipt)

            override fun toString() = "Transaction${toJSON()}"
        }
    }
}

/** True when the app carries the store SDK that has this class. */
internal fun isSdkAvailable(className: String) = runCatching { Class.forName(className) }.isSuccess
