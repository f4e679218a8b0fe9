/*
 * Provides the shared base for each payment market integration. Subclasses implement connection,
 * product lookup, purchase, restore and transaction finishing, while optional features fall back
 * to immediate NOT_SUPPORTED answers. Product data flows from a subclass's own market products
 * through internalProductInfo or internalSubscriptionProductInfo. Those methods send the products
 * to the server, attach each market product's JSON to the matching server product, cache the
 * result by marketPid, and fetch the balance before answering the listener. The two caches are the
 * state read by getProductInfo(marketPid), so that lookup returns null until one loader has stored
 * a non-empty map.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.iapv4.Product
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class BaseMarketAPI {
    /**
     * Cleared by onDestroy; the stores set it once connected, by assignment or setInitialized.
     */
    @set:JvmName("setIsInitialized")
    var isInitialized = false
    fun setInitialized(initialized: Boolean) { isInitialized = initialized }
    @JvmField
    var consumableProductList: HashMap<String, IAPV4.IAPV4Product>? = null
    @JvmField
    var subscriptionProductList: HashMap<String, IAPV4.IAPV4Product>? = null

    internal lateinit var market: IAPV4Impl.IAPV4Market

    /**
     * Lets callers test the lateinit market before reading it, since reading it unset throws
     * UninitializedPropertyAccessException.
     */
    internal fun isMarketValueInitialized() = this::market.isInitialized
    /**
     * True only for a non-null, non-empty map, so a server reply with zero products counts the
     * same as never having loaded.
     */
    val isGetConsumableProductList
        get() = null != consumableProductList && consumableProductList!!.isNotEmpty()
    val isGetSubscriptionProductList
        get() = null != subscriptionProductList && subscriptionProductList!!.isNotEmpty()

    abstract fun getProductInfo(iapv4ProductInfoListener: IAPV4ProductInfoListener)
    abstract fun purchase(
        marketPid: String,
        iapPayload: String?,
        iapv4PurchaseListener: IAPV4PurchaseListener
    )

    abstract fun restore(
        iapv4RestoreListener: IAPV4RestoreListener
    )

    abstract fun marketConnect(iapMarketConnectListener: IAPV4MarketInfoListener)
    abstract fun transactionFinish(
        marketPid: String,
        iapTransactionFinishListener: IAPV4.IAPV4TransactionFinishListener
    )

    /**
     * Default for markets without subscriptions. It reports NOT_SUPPORTED at once on the calling
     * thread, with a null list and zero balance; subclasses override it to provide the feature.
     */
    open fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getSubscriptionProductInfo")
        val notSupportedResult = ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        listener.onIAPV4ProductInfo(notSupportedResult, null, 0)
    }

    /**
     * Same immediate NOT_SUPPORTED answer as above; the requested pid list is ignored.
     */
    open fun getMarketProductInfo(
        marketPidList: ArrayList<String>?,
        listener: IAPV4ProductInfoListener
    ) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getMarketProductInfo")
        val notSupportedResult = ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        listener.onIAPV4ProductInfo(
            notSupportedResult, null,
            0
        )
    }

    /**
     * Reports NOT_SUPPORTED with a null receipt without looking at the purchase parameters.
     */
    open fun purchaseSubscription(
        param: IAPV4PurchaseParam,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchaseSubscription")
        val notSupportedResult = ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        listener.onIAPV4Purchase(notSupportedResult, null)
    }

    /**
     * Reports NOT_SUPPORTED with a null receipt list.
     */
    open fun restoreSubscription(iapv4RestoreListener: IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restoreSubscription")
        val notSupportedResult = ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        iapv4RestoreListener.onIAPV4Restore(notSupportedResult, null)
    }

    /**
     * Answers with one NOT_SUPPORTED result per requested pid, so three pids give three results.
     * An empty list still yields one result, so the listener never receives an empty result list.
     */
    open fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionMultiFinish")
        val resultList = ArrayList<ResultAPI>()
        if (marketPidList.isEmpty()) {
            resultList.add(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    Code.IAPV4NotSupportedMarket,
                    "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                )
            )
        } else {
            for (i in marketPidList.indices) {
                resultList.add(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        Code.IAPV4NotSupportedMarket,
                        "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                    )
                )
            }
        }
        listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    /**
     * Reports NOT_SUPPORTED with a balance of 0.
     */
    open fun getBalanceInfo(iapv4BalanceInfoListener: IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket balance")
        val notSupportedResult = ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        iapv4BalanceInfoListener.onIAPV4Balance(notSupportedResult, 0)
    }

    /**
     * Reports NOT_SUPPORTED with null market info.
     */
    open fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showPayment")
        val notSupportedResult = ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        listener.onIAPV4MarketInfo(notSupportedResult, null)
    }

    /**
     * Reports NOT_SUPPORTED with a balance of 0, through the same listener type as getBalanceInfo.
     */
    open fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showCharge")
        val notSupportedResult = ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        listener.onIAPV4Balance(notSupportedResult, 0)
    }

    /**
     * Resets isInitialized; an override that does not call super leaves the flag unchanged.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }

    /**
     * Lifecycle hooks do nothing by default, so each market overrides only the ones it needs.
     */
    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Looks up a cached product, checking consumables before subscriptions, so a pid present in
     * both maps returns the consumable entry. It returns null when neither cache holds a non-empty
     * map or when the pid is in neither.
     */
    fun getProductInfo(marketPid: String): IAPV4Product? {
        LoggerImpl.d("[HiveIAP] getProductInfo (marketPid) :$marketPid")
        if (!isGetConsumableProductList && !isGetSubscriptionProductList) {
            LoggerImpl.w(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
            return null
        }
        var iapProduct: IAPV4Product? = null
        // The local copy lets the compiler smart-cast the mutable nullable property to non-null.
        val consumableProductList = consumableProductList
        if (isGetConsumableProductList && null != consumableProductList) {
            iapProduct = consumableProductList[marketPid]
        }
        if (null != iapProduct) {
            return iapProduct
        }
        if (isGetSubscriptionProductList) {
            val subscriptionProductList = subscriptionProductList
            iapProduct = subscriptionProductList?.get(marketPid)
        }
        if (null != iapProduct) {
            return iapProduct
        }
        LoggerImpl.w("[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
        return null
    }

    /**
     * Sends the market's own products to the server as "consumable" and answers with the server's
     * product list plus the current balance. On success it replaces consumableProductList; on any
     * failure the cache stays as it was.
     */
    protected fun <T : MarketProduct> internalProductInfo(
        subLogTag: String,
        baseStoreProducts: ArrayList<T>?,
        mainThreadCallback: IAPV4ProductInfoListener
    ) {
        LoggerImpl.d("[HiveIAP] internal ${subLogTag} productInfo")
        // Every answer, including the early JSON failure, is posted through this handler. The
        // listener therefore runs on the main thread, whichever thread the network callback uses.
        val mainThreadHandler = Handler(Looper.getMainLooper())

        val params = JSONObject()
        // If serialising fails, the listener gets INVALID_PARAM with a null list and zero balance,
        // and no request is sent.
        try {
            val productJsonArray = JSONArray()
            // A null market list sends an empty array instead of failing.
            if (baseStoreProducts != null) {
                for (marketProduct in baseStoreProducts) {
                    productJsonArray.put(marketProduct.toJSONObject())
                }
            }
            put(params, HiveKeys.KEY_market_product_list, productJsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] ${subLogTag} productInfo Error : $e")
            mainThreadHandler.post {
                mainThreadCallback.onIAPV4ProductInfo(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        Code.IAPV4ProductInfoJsonException,
                        "[HiveIAP] ${subLogTag} productInfo Error : $e"
                    ), null, 0
                )
            }
            return
        }

        IAPV4Network.product(
            "consumable",
            params
        ) { resultApi: ResultAPI, productResult: Product, iapProductList: ArrayList<IAPV4Product>? ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            // The response must succeed and the list must be non-null. Otherwise the server's
            // ResultAPI is passed through with a null list and zero balance.
            if (productResult.response.isSuccess && null != iapProductList) {
                LoggerImpl.d("[HiveIAP] ${subLogTag} ProductInfo REQUEST_PRODUCT was successful.")

                val iapProductHashMap: HashMap<String, IAPV4Product> = HashMap()
                // Products are keyed by marketPid, so with duplicate pids the last one wins. Each
                // product gets the JSON of the market product with the same pid, or an empty
                // string when there is no match or that product serialises to null.
                for (iapProduct in iapProductList) {
                    // Keep the market's own product JSON alongside the server product
                    var originalJson = ""
                    val baseStoreProduct =
                        baseStoreProducts?.find { bsp -> bsp.marketPid == iapProduct.marketPid }
                    if (baseStoreProduct != null) {
                        val json = baseStoreProduct.toJSONObject()
                        if (json != null) {
                            originalJson = json.toString()
                        }
                    }
                    iapProduct.originalMarketJson = originalJson
                    iapProductHashMap[iapProduct.marketPid] = iapProduct
                }
                // The cache is replaced before the balance is fetched, so
                // getProductInfo(marketPid) already sees the new products when the listener fires.
                consumableProductList = iapProductHashMap

                // The product answer waits for the balance lookup. The balance call's own
                // ResultAPI is ignored, so the listener always gets the product request's result
                // together with whatever balance comes back.
                IAPV4Impl.getBalanceInfo(object : IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainThreadHandler.post {
                            mainThreadCallback.onIAPV4ProductInfo(resultApi, iapProductList, balance)
                        }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] ${subLogTag} REQUEST_PRODUCT error: $resultApi")
                mainThreadHandler.post {
                    mainThreadCallback.onIAPV4ProductInfo(resultApi, null, 0)
                }
            }
        }
    }

    /**
     * Follows the same flow as internalProductInfo but requests "subscription" products and stores
     * them in subscriptionProductList, leaving the consumable cache untouched.
     */
    @Suppress("DuplicatedCode")
    protected fun <T : MarketProduct> internalSubscriptionProductInfo(
        subLogTag: String,
        baseStoreProducts: ArrayList<T>?,
        mainThreadCallback: IAPV4ProductInfoListener
    ) {
        LoggerImpl.d("[HiveIAP] internal ${subLogTag} productInfo")
        val mainThreadHandler = Handler(Looper.getMainLooper())

        val params = JSONObject()
        try {
            val productJsonArray = JSONArray()
            if (baseStoreProducts != null) {
                for (marketProduct in baseStoreProducts) {
                    productJsonArray.put(marketProduct.toJSONObject())
                }
            }
            put(params, HiveKeys.KEY_market_product_list, productJsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] ${subLogTag} productInfo Error : $e")
            mainThreadHandler.post {
                mainThreadCallback.onIAPV4ProductInfo(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        Code.IAPV4ProductInfoJsonException,
                        "[HiveIAP] ${subLogTag} productInfo Error : $e"
                    ), null, 0
                )
            }
            return
        }

        IAPV4Network.product(
            "subscription",
            params
        ) { resultApi: ResultAPI, productResult: Product, iapProductList: ArrayList<IAPV4Product>? ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            // The response must succeed and the list must be non-null. Otherwise the server result
            // goes out with a null list and the subscription cache is kept.
            if (productResult.response.isSuccess && null != iapProductList) {
                LoggerImpl.d("[HiveIAP] ${subLogTag} ProductInfo REQUEST_PRODUCT was successful.")

                val iapProductHashMap: HashMap<String, IAPV4Product> = HashMap()
                // Products are keyed by marketPid with the matching market JSON attached, or an
                // empty string when no market product matches.
                for (iapProduct in iapProductList) {
                    // Keep the market's own product JSON alongside the server product
                    var originalJson = ""
                    val baseStoreProduct =
                        baseStoreProducts?.find { bsp -> bsp.marketPid == iapProduct.marketPid }
                    if (baseStoreProduct != null) {
                        val json = baseStoreProduct.toJSONObject()
                        if (json != null) {
                            originalJson = json.toString()
                        }
                    }
                    iapProduct.originalMarketJson = originalJson
                    iapProductHashMap[iapProduct.marketPid] = iapProduct
                }
                // Only the subscription cache is replaced here. A pid in both caches still
                // resolves to the consumable entry in getProductInfo(marketPid).
                subscriptionProductList = iapProductHashMap

                // The answer is held until the balance arrives. The balance's ResultAPI is dropped
                // and the product result is reported with that balance.
                IAPV4Impl.getBalanceInfo(object : IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainThreadHandler.post {
                            mainThreadCallback.onIAPV4ProductInfo(resultApi, iapProductList, balance)
                        }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] ${subLogTag} REQUEST_PRODUCT error: $resultApi")
                mainThreadHandler.post {
                    mainThreadCallback.onIAPV4ProductInfo(resultApi, null, 0)
                }
            }
        }
    }

    /**
     * Forwards each purchase result to the wrapped listener unchanged. isVoid starts false and
     * this forwarding does not read it.
     */
    class VoidPurchaseListener(val listener: IAPV4PurchaseListener) : IAPV4PurchaseListener {
        var isVoid = false
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) {
            listener.onIAPV4Purchase(result, iapV4Receipt)
        }
    }

    /**
     * Forwards each restore result and receipt list to the wrapped listener unchanged. The isVoid
     * flag starts false and is not read here.
     */
    class VoidRestoreListener(val listener: IAPV4RestoreListener) : IAPV4RestoreListener {
        var isVoid = false
        override fun onIAPV4Restore(
            result: ResultAPI,
            iapv4ReceiptList: java.util.ArrayList<IAPV4.IAPV4Receipt>?
        ) {
            listener.onIAPV4Restore(result, iapv4ReceiptList)
        }
    }

    /**
     * Forwards each transaction-finish result and its marketPid to the wrapped listener unchanged.
     * The isVoid flag starts false and is not read here.
     */
    class VoidTransactionFinishListener(val listener: IAPV4.IAPV4TransactionFinishListener) :
        IAPV4.IAPV4TransactionFinishListener {
        var isVoid = false

        override fun onIAPV4TransactionFinish(
            result: ResultAPI,
            marketPid: String
        ) {
            listener.onIAPV4TransactionFinish(result, marketPid)
        }
    }
}
