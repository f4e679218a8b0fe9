/*
 * Wraps OneStore's PurchaseClient so each query, consume and acknowledge suspends until the
 * client's callback answers, then resumes with the store's IapResult. awaitStartConnection
 * connects and then reads the store code; onResume reconnects whenever isConnected is false, and
 * onDestroy ends the connection. Consume and acknowledge share withOwned: it queries owned
 * purchases of the type, picks the product and only then calls the store. A purchase is tracked
 * through one pending callback, which purchaseFlow stores and onPurchasesUpdated takes and clears,
 * so a second purchaseFlow before the first ends replaces the earlier callback.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import com.prilerex.hivecore.HiveCoreInitializer
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * OneStore IAP calls as suspend functions. A query answers null when the store refuses it. The connection is
 * made again when the game comes back after losing it.
 */
internal class OneStoreHelper : PurchasesUpdatedListener {
    private val client = PurchaseClient.newBuilder(HiveCoreInitializer.initContext).setListener(this).build()
    @Volatile private var isConnected = false
    /**
     * Holds at most one callback, and only while a purchase screen is open.
     */
    private var purchaseFlow: ((IapResult, PurchaseData?) -> Unit)? = null

    /** Market code of the account's OneStore, asked for at each connection. */
    var storeCode: String? = null
        private set

    /**
     * Resumes with true only after the store info request has answered, so storeCode is already
     * filled when the caller continues.
     */
    suspend fun awaitStartConnection(): Boolean = suspendCoroutine { continuation -> connect { continuation.resume(it) } }

    private fun connect(done: (Boolean) -> Unit) = client.startConnection(object : PurchaseClientStateListener {
        override fun onSetupFinished(iapResult: IapResult) {
            isConnected = iapResult.isSuccess
            if (!isConnected) return done(false)
            // A failed store info request leaves storeCode as it was, yet the connection still
            // counts as made.
            client.getStoreInfoAsync { result, code ->
                if (result.isSuccess) storeCode = code
                done(true)
            }
        }

        // Only clears the flag; the next onResume makes the connection again.
        override fun onServiceDisconnected() {
            isConnected = false
        }
    })

    suspend fun queryProductDetails(productIds: ArrayList<String>, productType: String): List<ProductDetail>? = suspendCoroutine { continuation ->
        val params = ProductDetailsParams.newBuilder().setProductIdList(productIds).setProductType(productType).build()
        // A failed query gives null even when the client passes a list.
        client.queryProductDetailsAsync(params) { result, details -> continuation.resume(details.takeIf { result.isSuccess }) }
    }

    /**
     * Hands back the store's result and list unchecked; withOwned and callers test isSuccess
     * themselves.
     */
    suspend fun awaitQueryPurchases(productType: String): Pair<IapResult, List<PurchaseData>?> = suspendCoroutine { continuation ->
        client.queryPurchasesAsync(productType) { result, purchases -> continuation.resume(result to purchases) }
    }

    /** Consumes the account's one-time purchase of the product. */
    suspend fun awaitConsumePurchase(productId: String): Pair<IapResult, PurchaseData?> = withOwned("inapp", productId) { purchase ->
        suspendCoroutine { continuation ->
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseData(purchase).build()) { result, data -> continuation.resume(result to data) }
        }
    }

    /** Acknowledges the account's subscription of the product. */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<IapResult, PurchaseData?> = withOwned("subscription", productId) { purchase ->
        suspendCoroutine { continuation ->
            client.acknowledgeAsync(AcknowledgeParams.newBuilder().setPurchaseData(purchase).build()) { result, data -> continuation.resume(result to data) }
        }
    }

    private suspend fun withOwned(
        productType: String,
        productId: String,
        finish: suspend (PurchaseData) -> Pair<IapResult, PurchaseData?>
    ): Pair<IapResult, PurchaseData?> {
        val (result, purchases) = awaitQueryPurchases(productType)
        // On a failed query, finish is never called and the store's own result is returned.
        if (!result.isSuccess || purchases == null) return result to null
        // Takes the first owned purchase with that productId; with none, a RESULT_ITEM_NOT_OWNED
        // result is built instead.
        val purchase = purchases.find { it.productId == productId }
            ?: return IapResult.newBuilder().setResponseCode(PurchaseClient.ResponseCode.RESULT_ITEM_NOT_OWNED)
                .setMessage("not owned: $productId").build() to null
        return finish(purchase)
    }

    /** Opens OneStore's purchase screen; callback hears how it ended. purchaseData is the subscription it replaces. */
    fun purchaseFlow(
        fromActivity: Activity,
        productDetail: ProductDetail,
        purchaseData: PurchaseData?,
        developerPayload: String,
        accountUuid: String?,
        callback: (IapResult, PurchaseData?) -> Unit
    ) {
        // Stored before launching, so a failure reported at once by the launch still reaches this
        // callback.
        purchaseFlow = callback
        val params = PurchaseFlowParams.newBuilder()
            .setProductId(productDetail.productId)
            .setProductType(productDetail.type)
            .setDeveloperPayload(developerPayload)
            .setGameUserId(accountUuid)
            .apply { purchaseData?.let { setOldPurchaseToken(it.purchaseToken) } }
            .build()
        val result = client.launchPurchaseFlow(fromActivity, params)
        // A launch that fails goes through the same path as a finished flow, so the callback runs
        // once and is cleared.
        if (!result.isSuccess) onPurchasesUpdated(result, null)
    }

    override fun onPurchasesUpdated(iapResult: IapResult, purchaseDataList: List<PurchaseData>?) {
        // The callback is cleared before it runs, so a later update finds nothing to call; of a
        // list of two purchases only the first is passed on, and a null list passes null.
        purchaseFlow?.also { purchaseFlow = null }?.invoke(iapResult, purchaseDataList?.firstOrNull())
    }

    fun onResume() {
        // The result is ignored; a successful reconnection also refreshes storeCode.
        if (!isConnected) connect {}
    }

    /** Nothing to do: OneStore's purchase screen itself pauses the game, and the connection must stay. */
    fun onPause() {}

    fun onDestroy() {
        client.endConnection()
        // Cleared here because endConnection is not followed by onServiceDisconnected in this
        // code, and a later onResume would reconnect.
        isConnected = false
    }
}
