/*
 * Wraps one BillingClient and turns each of its callback calls into a suspend function that
 * resumes with Play's answer. Product and purchase queries give null when Play's response code is
 * not OK, while connect, consume and acknowledge hand back the BillingResult for the caller to
 * read. Purchases take another path: the client reports them to this object as its
 * PurchasesUpdatedListener, and launchBillingFlow keeps the caller's callback in purchaseFlow
 * until that report arrives, so only one purchase callback is held at a time.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Play Billing calls as suspend functions. A query answers null when Play refuses it.
 */
internal class PlayStoreHelper(context: Context) : PurchasesUpdatedListener {
    /**
     * This object is the client's listener, so every purchase update from Play reaches
     * onPurchasesUpdated; with pending purchases enabled, a paid-later purchase comes back with
     * state PENDING.
     */
    private val client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    /**
     * Callback of the purchase screen now open; a new launch replaces it.
     */
    private var purchaseFlow: ((BillingResult, List<Purchase>?) -> Unit)? = null

    /**
     * Resumes with setup's answer only; a later disconnect is not passed on to the caller.
     */
    suspend fun startConnection(): BillingResult = suspendCoroutine { continuation ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) = continuation.resume(billingResult)
            override fun onBillingServiceDisconnected() {}
        })
    }

    suspend fun queryProductDetails(productIds: List<String>, productType: String): List<ProductDetails>? {
        // No Play call for no pids: an empty list, not null, so callers treat it as a success.
        if (productIds.isEmpty()) return emptyList()
        val params = QueryProductDetailsParams.newBuilder().setProductList(productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build()
        }).build()
        return suspendCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { result, details -> continuation.resume(details.takeIf { result.isOk }) }
        }
    }

    suspend fun queryPurchases(productType: String): List<Purchase>? = suspendCoroutine { continuation ->
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build()) { result, purchases ->
            continuation.resume(purchases.takeIf { result.isOk })
        }
    }

    suspend fun consume(purchaseToken: String): BillingResult = suspendCoroutine { continuation ->
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { result, _ -> continuation.resume(result) }
    }

    suspend fun acknowledge(purchaseToken: String): BillingResult = suspendCoroutine { continuation ->
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()) { continuation.resume(it) }
    }

    /** Opens Play's purchase screen; callback hears how it ended. oldPurchaseToken names the subscription it replaces. */
    fun launchBillingFlow(
        activity: Activity,
        details: ProductDetails,
        offerToken: String?,
        oldPurchaseToken: String?,
        obfuscatedAccountId: String?,
        callback: (BillingResult, List<Purchase>?) -> Unit
    ) {
        // Stored before the launch, because a refused launch is reported through
        // onPurchasesUpdated right away.
        purchaseFlow = callback
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).apply { offerToken?.let { setOfferToken(it) } }.build()))
            .apply { obfuscatedAccountId?.let { setObfuscatedAccountId(it) } }
            .apply {
                // Set only when a subscription replaces an owned one, named by its purchase token.
                oldPurchaseToken?.let {
                    setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(it).build())
                }
            }
            .build()
        val result = client.launchBillingFlow(activity, params)
        // A refused launch is handed to the waiting callback here, with no purchases, which also
        // clears purchaseFlow.
        if (!result.isOk) onPurchasesUpdated(result, null)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Cleared before it runs, so each callback fires at most once; an update with no callback
        // waiting is dropped.
        purchaseFlow?.also { purchaseFlow = null }?.invoke(billingResult, purchases)
    }

    private val BillingResult.isOk get() = responseCode == BillingClient.BillingResponseCode.OK
}
