/*
 * Adapts the OneStore billing client to the IAPV4 market interface: it connects, caches product
 * details, runs one-time and subscription purchases, restores owned purchases, and consumes or
 * acknowledges finished transactions. marketConnect has to succeed first, because the purchase,
 * restore and finish paths all look products up in oneStoreProducts, which only that method fills.
 * Purchase and restore share the isPurchasing and isRestoring flags. A new request made while
 * either flag is set gets an IN_PROGRESS result, and finishPurchase or the restore coroutine
 * clears the flags. Store calls run in coroutines on the IO dispatcher, and results go back
 * through the listener or IAPV4Impl's finish helpers. Lifecycle callbacks forward to the helper,
 * and destroy resets the flags and the initialized state, so a later connect queries products
 * again.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * OneStore Market Adapter
 */
@Suppress("INTERFACE_STATIC_METHOD_CALL_FROM_JAVA6_TARGET")
object OneStore : BaseMarketAPI() {
    // OneStore helper
    private val oneStoreHelper: OneStoreHelper by lazy {
        // Created on first access. Every lifecycle forward and store call in this object goes
        // through this single helper instance, so its connection state is shared by all of them.
        OneStoreHelper()
    }

    /**
     * Coroutines started with this context run on IO threads. Every CoroutineScope built from it
     * shares the same SupervisorJob, so one launched block that fails does not cancel the others.
     */
    private val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()
    /**
     * Used only to switch back to the main thread before the later listener callbacks in
     * marketConnect.
     */
    private val mainDispatcher = Dispatchers.Main

    // productId => OneStoreProduct
    private val oneStoreProducts = ConcurrentHashMap<String, OneStoreProduct>()


    // 구매중
    private var isPurchasing: Boolean = false

    // 구매내역조회중
    private var isRestoring: Boolean = false

    init {
        // Runs once, when the object is first referenced.
        LoggerImpl.d("[HiveIAP] create OneStore")
    }


    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] OneStore resume")
        // Here the helper is notified after the base class. Pause and destroy below use the
        // reverse order and notify the helper first.
        oneStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStore pause")
        oneStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStore destroy")
        // With isInitialized cleared, the next marketConnect queries product details again instead
        // of taking the skip branch. With both flags cleared, a purchase or restore that was cut
        // off by destroy cannot block later requests with IN_PROGRESS.
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        oneStoreHelper.onDestroy()
        super.onDestroy(activity)
    }


    /*
     * 마켓 서비스 연결
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStore marketConnect")

        // This same single-entry list is passed back with every result of this method, success or
        // failure.
        val marketTypes = ArrayList<IAPV4.IAPV4Type>().apply {
            this.add(IAPV4.IAPV4Type.ONESTORE)
        }

        // Fails at once, without touching the store, when market data was never set or its product
        // id list is empty. An empty subscription id list on its own does not stop the connect.
        if (!isMarketValueInitialized() || market.marketPidList.isEmpty()) {
            val message = "[HiveIAP] OneStore market data is nothing."
            LoggerImpl.e(message)

            isInitialized = false

            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    message
                ),
                marketTypes
            )
            // On this path the listener has already been called synchronously on the caller's
            // thread.
            return
        }


        market.marketPidList.forEach { productId ->
            LoggerImpl.i("[HiveIAP] OneStore consumable pid : $productId")
        }

        market.marketSubscriptionPidList.forEach { productId ->
            LoggerImpl.i("[HiveIAP] OneStore subscription pid : $productId")
        }

        // Everything after the data check runs asynchronously, so marketConnect returns before the
        // listener hears any result.
        CoroutineScope(ioDispatcher).launch {
            LoggerImpl.i("[HiveIAP] OneStore starting setup")
            // Suspends until the helper reports whether the billing connection could be set up.
            // False ends the connect with a OneStore error.
            val startConnection = oneStoreHelper.awaitStartConnection()

            // This failure callback is sent straight from the IO coroutine; the later failure and
            // success callbacks are wrapped in withContext(mainDispatcher).
            if (startConnection.not()) {
                val message = "[HiveIAP] OneStore connection failed"
                LoggerImpl.w(message)
                isInitialized = false

                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4OneStoreError,
                        message
                    ),
                    marketTypes
                )

                // cannot continue
                return@launch
            }

            // The connection is started even when already initialized, so a repeat call reconnects
            // but answers with success from the existing cache instead of querying products again.
            if (isInitialized) {
                val message = "[HiveIAP] OneStore"
                LoggerImpl.i("$message was isInitialized, skip.")

                // cannot continue
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "$message success (skip)"
                    ),
                    marketTypes
                )
                return@launch
            }

            // Copying into a new list means appending subscription ids does not change the
            // market's own list; for example ids [a, b] plus subscriptions [s] give a request of
            // [a, b, s].
            val requestProductIds = ArrayList(market.marketPidList)
            requestProductIds += market.marketSubscriptionPidList

            // "all" asks for both product types in one query. Only a null result counts as a
            // failed query; an empty list goes on to success with nothing cached.
            val productDetails = oneStoreHelper.queryProductDetails(requestProductIds, "all")

            if (productDetails == null) {
                val message = "[HiveIAP] OneStore query product detail error"
                LoggerImpl.w(message)

                isInitialized = false

                // cannot continue
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4OneStoreError,
                            message
                        ),
                        marketTypes
                    )
                }

                return@launch
            }


            // Entries are added or overwritten by productId. Products cached by an earlier connect
            // that are missing from this answer stay in the map.
            productDetails.forEach { productDetail ->
                oneStoreProducts[productDetail.productId] = OneStoreProduct(productDetail)
                LoggerImpl.d("[HiveIAP] OneStore market Products[${productDetail.productId}]: $productDetail")
            }

            // 요청한 상품이 스토어 상품 목록에 있는지 로그로 남김
            requestProductIds.forEach { productId ->
                if (oneStoreProducts.containsKey(productId)) {
                    LoggerImpl.d("[HiveIAP] OneStore IAPv4 oneStoreProducts[$productId]: ${oneStoreProducts[productId]}")
                } else {
                    LoggerImpl.d("[HiveIAP] OneStore IAPv4 oneStoreProducts[$productId]: does not exist")
                }
            }

            LoggerImpl.i("[HiveIAP] OneStore Query inventory was successful. setup finished.")

            // Set only after the cache is filled and before the success callback, so a listener
            // reacting to success sees the loaded products.
            isInitialized = true

            // notify
            withContext(mainDispatcher) {
                // A default-constructed ResultAPI is passed as the success result, as in the
                // restore success path.
                listener.onIAPV4MarketInfo(ResultAPI(), marketTypes)
            }
        }
    }


    /*
     * 상품 정보를 반환한다
     * 일반 구매용 상품 정보
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // Reads only the cache filled by marketConnect and keeps the products whose detail type is
        // "inapp"; a cache of {a: inapp, s: subscription} yields [a]. Before a successful connect,
        // the list is empty.
        val tag = "[HiveIAP] OneStore getProductInfo"
        LoggerImpl.d(tag)

        // 구매가능한 일반상품이 존재하는지 체크
        val inappProductDetails = ArrayList(
            oneStoreProducts
                .filterValues { product ->
                    product.productDetail.type == "inapp"
                }
                .values
        )

        // When nothing matches, the listener gets ProductNotExist with a null list and a count of
        // 0 instead of an empty list.
        if (inappProductDetails.isEmpty()) {
            val message = "$tag product detail is empty."
            LoggerImpl.w(message)

            listener.onIAPV4ProductInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4OneStoreProductNotExist,
                    message
                ),
                null,
                0
            )
        } else {
            // The non-empty list and the market name go to the inherited helper, which builds the
            // listener's result.
            internalProductInfo("OneStore", inappProductDetails, listener)
        }
    }


    /*
     * 상품 정보를 반환한다
     * 정기 구독용 상품 정보
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // Same as getProductInfo, but keeps products whose detail type is "subscription"; a cache
        // of {a: inapp, s: subscription} yields [s].
        val tag = "[HiveIAP] OneStore getSubscriptionProductInfo(subscription)"
        LoggerImpl.d(tag)

        // 구매가능한 구독상품이 존재하는지 체크
        val subscriptionProductDetails = ArrayList(
            oneStoreProducts
                .filterValues { product ->
                    product.productDetail.type == "subscription"
                }
                .values
        )

        // An empty selection fails the same way as for one-time products, with a null list and 0.
        if (subscriptionProductDetails.isEmpty()) {
            val message = "$tag product detail is empty."
            LoggerImpl.w(message)

            listener.onIAPV4ProductInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4OneStoreProductNotExist,
                    message
                ),
                null,
                0
            )
        } else {
            // The subscription list is handed to the inherited subscription helper instead of
            // internalProductInfo.
            internalSubscriptionProductInfo("OneStore", subscriptionProductDetails, listener)
        }
    }


    /*
     * 1회성 상품 구매 (소모성/비소모성 구매)
     */
    @Synchronized
    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // The method is @Synchronized on this object, the same lock as the other synchronized
        // entry points, so the flag checks and the flag set below do not interleave with them.
        // Purchasing is checked before restoring, so when both flags are set the purchasing code
        // is reported.
        LoggerImpl.i("[HiveIAP] OneStore purchase: $marketPid")

        // 결제(구매/복원) 진행중인경우
        if (isPurchasing) {
            val message = "[HiveIAP] OneStore purchase error: now Purchasing!"
            LoggerImpl.e(message)

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    message
                ), null, listener
            )
            return
        } else if (isRestoring) {
            val message = "[HiveIAP] OneStore purchase error: now Restoring!"
            LoggerImpl.e(message)

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    message
                ), null, listener
            )
            return
        }

        // Both the inherited product entry and the cached OneStore detail must exist. A pid known
        // to only one of them fails with the same empty-pid parameter error as a blank pid.
        val iapProduct = getProductInfo(marketPid)
        val oneStoreProduct = oneStoreProducts[marketPid]
        val productDetail = oneStoreProduct?.productDetail

        if (marketPid.isBlank() || iapProduct == null || productDetail == null) {
            val message = "[HiveIAP] OneStore purchase error: need product info for market pid"
            LoggerImpl.w("$message: $marketPid")

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    message
                ), null, listener
            )
            return
        }


        LoggerImpl.i("[HiveIAP] OneStore Purchasing: $marketPid")

        // Set only after validation has passed, so a rejected request never leaves the flag set.
        // finishPurchase clears it once the helper calls back.
        isPurchasing = true

        // Builds the developer payload as JSON holding the price and, when given, iapPayload,
        // under the HiveKeys names. For example, price p and payload "x" give an object with those
        // two entries. If any put throws, runCatching falls back to an empty JSON object.
        val developerPayload = JSONObject().runCatching {
            put(HiveKeys.KEY_price, productDetail.price)

            // iapPayload (optional)
            iapPayload?.let { payload ->
                put(HiveKeys.KEY_iapPayload, payload)
            }
            // Returning the receiver makes the filled JSONObject itself the runCatching result.
            this
        }.getOrElse { JSONObject() }.toString()

        // One-time products pass no previous purchase data. The helper's callback result goes
        // through finishPurchase, which builds the receipt, clears the flags and notifies the
        // listener.
        oneStoreHelper.purchaseFlow(
            fromActivity = HiveActivity.recentActivity,
            productDetail = productDetail,
            purchaseData = null,
            developerPayload = developerPayload,
            accountUuid = HiveLifecycle.account.accountUuid
        ) { billingResult, purchaseData ->
            finishPurchase(billingResult, purchaseData, listener)
        }
    }

    /*
     * 정기 구독 상품 구매
     */
    @Synchronized
    override fun purchaseSubscription(
        param: IAPV4.IAPV4PurchaseParam,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // Runs the same in-progress checks as purchase, synchronously and under the same lock,
        // before any coroutine starts.
        LoggerImpl.i("[HiveIAP] OneStore purchaseSubscription: $param")

        // 결제(구매/복원) 진행중인경우
        if (isPurchasing) {
            val message = "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Purchasing!"
            LoggerImpl.e(message)

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    message
                ), null, listener
            )
            return
        } else if (isRestoring) {
            val message = "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Restoring!"
            LoggerImpl.e(message)

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    message
                ), null, listener
            )
            return
        }

        // The rest runs on IO because awaitQueryPurchases suspends, so this method returns before
        // validation or the purchase flow takes place.
        CoroutineScope(ioDispatcher).launch {
            val iapProduct = getProductInfo(param.marketPid)
            val oneStoreProduct = oneStoreProducts[param.marketPid]
            val productDetail = oneStoreProduct?.productDetail

            // for subscription upgrade
            val ownedSubscriptions = oneStoreHelper.awaitQueryPurchases("subscription")
            // If the list is null or nothing matches oldMarketPid, oldPurchaseData is null, the
            // same value purchase passes.
            val oldPurchaseData = ownedSubscriptions.second?.find { purchaseData ->
                purchaseData.productId == param.oldMarketPid
            }


            // Validation comes after the owned-subscription query, so that query runs even for a
            // blank or unknown pid.
            if (param.marketPid.isBlank() || iapProduct == null || productDetail == null) {
                val message =
                    "[HiveIAP] OneStore purchaseSubscriptionUpdate error: need product info for market pid"
                LoggerImpl.w("$message: ${param.marketPid}")

                IAPV4Impl.onPurchaseFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4EmptyParamMarketPID,
                        message
                    ), null, listener
                )
                return@launch
            }


            LoggerImpl.i("[HiveIAP] OneStore purchaseSubscriptionUpdate")

            // Set inside the coroutine after validation, and cleared by finishPurchase when the
            // helper calls back.
            isPurchasing = true

            val developerPayload = JSONObject().runCatching {
                put(HiveKeys.KEY_price, productDetail.price)

                // iapPayload (optional)
                param.iapPayload?.let { payload ->
                    put(HiveKeys.KEY_iapPayload, payload)
                }
                this
            }.getOrElse { JSONObject() }.toString()

            // Unlike purchase, this passes the matched owned subscription as purchaseData.
            oneStoreHelper.purchaseFlow(
                fromActivity = HiveActivity.recentActivity,
                productDetail = productDetail,
                purchaseData = oldPurchaseData,
                developerPayload = developerPayload,
                accountUuid = HiveLifecycle.account.accountUuid
            ) { billingResult, purchaseData ->
                finishPurchase(billingResult, purchaseData, listener)
            }
        }
    }


    /*
     * 소모성 구매 내역 조회
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        // Restores one-time products by passing "inapp" as the query type.
        internalRestore("inapp", listener)
    }


    /*
     * 정기 구독 구매 내역 조회
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        // Restores subscriptions by passing "subscription" as the query type.
        internalRestore("subscription", listener)
    }

    /**
     * Shared by both restores: productType is the purchase query type and also appears in the log
     * and result messages. Callers hold the object lock, so the flag checks and the set below
     * happen together.
     */
    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] OneStore $productType restore")

        // 결제(구매/복원) 진행중인경우
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OneStore $productType restore error: now Purchasing!")

            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] OneStore restoreSubscription error: now Purchasing!"
                ), null, listener
            )
            return
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] OneStore $productType restore error: now Restoring!")

            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] OneStore restoreSubscription error: now Restoring!"
                ), null, listener
            )
            return
        }

        // Set before the coroutine starts. Every branch inside clears it before calling
        // onRestoreFinish, including the exception branch.
        isRestoring = true

        CoroutineScope(ioDispatcher).launch {
            try {
                // The first value of the pair is the store result and the second is the owned
                // purchase list.
                val queryPurchases = oneStoreHelper.awaitQueryPurchases(productType)

                val billingResult = queryPurchases.first
                val purchasedList = queryPurchases.second


                // A success result with a null list is reported the same way as a failed query.
                if (billingResult.isSuccess && purchasedList != null) {
                    LoggerImpl.d("[HiveIAP] OneStore $productType restore query was successful.")

                    // Only purchases whose product id is in both oneStoreProducts and the
                    // inherited product info become receipts; others are logged and dropped. For
                    // example, owned [a, z] with only a known yields one receipt.
                    val restoredList = ArrayList<IAPV4.IAPV4Receipt>().apply {
                        purchasedList.forEach { purchaseData ->
                            val productDetail =
                                oneStoreProducts[purchaseData.productId]
                            val productInfo = getProductInfo(purchaseData.productId)

                            if (productDetail != null && productInfo != null) {
                                add(
                                    OneStoreReceipt(
                                        iapProduct = productInfo,
                                        purchaseData = purchaseData,
                                        storeCode = oneStoreHelper.storeCode
                                    )
                                )
                            } else {
                                LoggerImpl.e("[HiveIAP] OneStore $productType restored but unknown product: (${purchaseData.productId})")
                            }
                        }
                    }

                    // An empty list here can also mean every owned purchase was an unknown
                    // product; that case is reported as not owned, not as a failure.
                    if (restoredList.isEmpty()) {
                        LoggerImpl.i("[HiveIAP] OneStore $productType restore not owned.")

                        // The flag is cleared before the callback, so the listener can start a new
                        // purchase or restore from inside it.
                        isRestoring = false

                        IAPV4Impl.onRestoreFinish(
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore,
                                "[HiveIAP] OneStore $productType restore not owned"
                            ),
                            null, listener
                        )
                    } else {
                        LoggerImpl.i("[HiveIAP] OneStore $productType restore owned. : ${restoredList.size}")

                        // Again cleared before the callback; the receipts are passed with a
                        // default success result.
                        isRestoring = false

                        IAPV4Impl.onRestoreFinish(ResultAPI(), restoredList, listener)
                    }

                } else {
                    val message =
                        "[HiveIAP] OneStore $productType restore queryPurchases failed: ${billingResult.responseCode} (${billingResult.message})"
                    LoggerImpl.w(message)

                    isRestoring = false

                    IAPV4Impl.onRestoreFinish(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailToRestore,
                            message
                        ),
                        null, listener
                    )
                }

            } catch (e: Throwable) {
                // Catches any Throwable from the query or receipt building and reports it with the
                // same code as a failed query, so the flag never stays set.
                val message =
                    "[HiveIAP] OneStore $productType restore queryPurchases exception: $e"
                LoggerImpl.w(message)

                isRestoring = false

                IAPV4Impl.onRestoreFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        message
                    ),
                    null, listener
                )
            }
        }
    }


    /*
     * 구매내역 완료 처리
     */
    @Synchronized
    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        // Not guarded by the purchase or restore flags. All the work happens in a coroutine, and
        // the result is delivered through IAPV4Impl.onTransactionFinish.
        LoggerImpl.d("[HiveIAP] OneStore transactionFinish : $marketPid")

        CoroutineScope(ioDispatcher).launch {
            val oneStoreProduct = oneStoreProducts[marketPid]
            val iapProduct = getProductInfo(marketPid)

            val responseCode: Int
            var receipt: OneStoreReceipt? = null

            // A product missing from either cache never reaches the store; a fixed response code
            // is used instead, and the when below maps it by value like any store code.
            if (oneStoreProduct == null || iapProduct == null) {
                // unknown product: handled as item unavailable
                responseCode = 4
            } else {
                val productType = oneStoreProduct.productDetail.type

                // Any type other than "inapp" is acknowledged instead of consumed; both calls look
                // the purchase up by marketPid alone.
                val pair = if (productType != "inapp") {
                    // 구독 상품 승인
                    oneStoreHelper.awaitAcknowledgePurchase(marketPid)
                } else {
                    // 일반 상품 소비
                    oneStoreHelper.awaitConsumePurchase(marketPid)
                }
                val billingResult: IapResult = pair.first

                // A receipt is built only when the store call succeeded and returned purchase
                // data. Otherwise the receipt stays null and the response code alone decides the
                // result.
                if (billingResult.isSuccess) {
                    val purchaseData: PurchaseData? = pair.second
                    if (purchaseData != null) {
                        receipt = OneStoreReceipt(
                            iapProduct = iapProduct,
                            purchaseData = purchaseData,
                            storeCode = oneStoreHelper.storeCode
                        )
                    }
                }
                // Each branch assigns responseCode exactly once, which is why it can be a val
                // declared without a value.
                responseCode = billingResult.responseCode
            }

            // The success code maps to Success, the not-owned code maps to NOT_OWNED, and every
            // other code maps to RESPONSE_FAIL; both non-success results use
            // IAPV4OneStoreFinishFail.
            val finishResult = when (responseCode) {
                // success
                PurchaseClient.ResponseCode.RESULT_OK -> {
                    LoggerImpl.i("[HiveIAP] OneStore transactionFinish successful")
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] OneStore transactionFinish successful"
                    )
                }

                // item not owned
                PurchaseClient.ResponseCode.RESULT_ITEM_NOT_OWNED -> {
                    val message =
                        "[HiveIAP] OneStore transactionFinish - not owned purchase item : $marketPid"
                    LoggerImpl.d(message)
                    ResultAPI(
                        ResultAPI.NOT_OWNED,
                        ResultAPI.Code.IAPV4OneStoreFinishFail,
                        message
                    )
                }

                else -> {
                    val message =
                        "[HiveIAP] OneStore transactionFinish consume failed: $responseCode"
                    LoggerImpl.w(message)
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4OneStoreFinishFail,
                        message
                    )
                }
            }

            // Even on success the receipt can be null, when the store returned no purchase data.
            IAPV4Impl.onTransactionFinish(
                finishResult,
                marketPid,
                receipt,
                listener
            )
        }
    }


    /**
     * 1회성 & 정기 구독 상품의 구매 결과 반환
     */
    private fun finishPurchase(
        billingResult: IapResult,
        purchaseData: PurchaseData?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // Reached through the helper callback from both purchase and purchaseSubscription, and
        // handles both outcomes the same way.
        LoggerImpl.i("[HiveIAP] OneStore finishPurchase: ${billingResult.responseCode} (${billingResult.message})")
        LoggerImpl.iL(
            "\n" +
                    "    purchaseData: $purchaseData"
        )


        // Success needs both a success result and non-null purchase data. A success code with null
        // data falls into the when below, matches neither named case there and is reported as a
        // payment failure.
        val finishResult = if (billingResult.isSuccess && purchaseData != null) {
            LoggerImpl.d("[HiveIAP] OneStore purchase successful")
            ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.Success,
                "[HiveIAP] OneStore purchase successful"
            )

        } else {
            // Only user cancel and already-owned get their own results, CANCELED and NEED_RESTORE;
            // every other code becomes IAPV4FailPayment.
            when (billingResult.responseCode) {

                // user canceled
                PurchaseClient.ResponseCode.RESULT_USER_CANCELED -> {
                    val message = "[HiveIAP] OneStore purchase user canceled"
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, message)
                }

                // item already owned
                PurchaseClient.ResponseCode.RESULT_ITEM_ALREADY_OWNED -> {
                    val message = "[HiveIAP] OneStore purchase RESULT_ITEM_ALREADY_OWNED"
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, message)
                }

                else -> {
                    val message =
                        "[HiveIAP] OneStore purchase failed: ${billingResult.responseCode}"
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
                }
            }

        }


        // The receipt needs an inherited product entry for the purchased id. If there is none, a
        // success result is still sent, with a null receipt.
        val receipt = if (finishResult.isSuccess && purchaseData != null) {
            getProductInfo(purchaseData.productId)?.let { iapProduct ->
                OneStoreReceipt(
                    iapProduct = iapProduct,
                    purchaseData = purchaseData,
                    storeCode = oneStoreHelper.storeCode,
                    isRestore = false
                )
            }
        } else {
            null
        }

        // 상태 정리
        isPurchasing = false
        // Both flags are cleared, even though the purchase paths set only isPurchasing. This
        // happens before the callback, so the listener can start another request.
        isRestoring = false

        // Sends the result and any receipt through the same finish helper that the early
        // in-progress and invalid-parameter exits use.
        IAPV4Impl.onPurchaseFinish(finishResult, receipt, listener)
    }
}
