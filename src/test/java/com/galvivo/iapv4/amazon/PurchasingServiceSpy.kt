/*
 * Replaces PurchasingService's static methods under Robolectric. Each replacement forwards to the
 * SDK's own implementation through a reflector and appends a Call with the method name, the
 * argument and the returned request id to one shared list. registerListener also keeps the
 * listener, so tests can deliver responses themselves.
 */
package com.galvivo.iapv4.amazon

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.RequestId
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records what the code asks of the real Amazon SDK's PurchasingService, with the request id the SDK gave, and
 * hands every call on to the SDK.
 */
@Implements(PurchasingService::class)
class PurchasingServiceSpy {
    /**
     * argument holds the single parameter, or a receiptId-to-result pair for notifyFulfillment.
     * requestId is null where the SDK returns none.
     */
    data class Call(val name: String, val argument: Any?, val requestId: RequestId?)

    companion object {
        /**
         * A copy-on-write list, so a test can iterate over it while calls are added from another
         * thread.
         */
        val calls = CopyOnWriteArrayList<Call>()
        /**
         * Set only in registerListener; reading it before the store registers throws.
         */
        lateinit var listener: PurchasingListener
        private val sdk get() = reflector(Sdk::class.java)
        /**
         * Returns the SDK's request id, so each shadowed method gives the caller the same value
         * the SDK gave.
         */
        private fun record(name: String, argument: Any?, requestId: RequestId?) = requestId.also { calls += Call(name, argument, it) }

        @JvmStatic @Implementation fun registerListener(context: Context, listener: PurchasingListener) =
            sdk.registerListener(context, listener).also { this.listener = listener }
        @JvmStatic @Implementation fun getUserData() = record("getUserData", null, sdk.getUserData())
        @JvmStatic @Implementation fun getProductData(skus: Set<String>) = record("getProductData", skus, sdk.getProductData(skus))
        @JvmStatic @Implementation fun purchase(sku: String) = record("purchase", sku, sdk.purchase(sku))
        @JvmStatic @Implementation fun getPurchaseUpdates(reset: Boolean) = record("getPurchaseUpdates", reset, sdk.getPurchaseUpdates(reset))
        /**
         * The SDK returns no request id here, so the call is recorded with null before it is
         * forwarded.
         */
        @JvmStatic @Implementation fun notifyFulfillment(receiptId: String, result: FulfillmentResult) {
            record("notifyFulfillment", receiptId to result, null)
            sdk.notifyFulfillment(receiptId, result)
        }
    }

    @ForType(PurchasingService::class)
    interface Sdk {
        @Static @Direct fun registerListener(context: Context, listener: PurchasingListener)
        @Static @Direct fun getUserData(): RequestId
        @Static @Direct fun getProductData(skus: Set<String>): RequestId
        @Static @Direct fun purchase(sku: String): RequestId
        @Static @Direct fun getPurchaseUpdates(reset: Boolean): RequestId
        @Static @Direct fun notifyFulfillment(receiptId: String, result: FulfillmentResult)
    }
}
