package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.HiveActivity
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.prilerex.hivecore.HiveCoreInitializer
import org.json.JSONObject

/**
 * Huawei IAP calls with Kotlin callbacks, on the main thread. A purchase is Huawei's pay screen, which the game's
 * activity starts for a result: its answer comes back through onActivityResult.
 */
internal class HuaweiStoreHelper {
    /** The carrier and service country of the HUAWEI ID, known once the environment is ready. */
    var carrierId: String? = null
        private set
    var carrierCountry: String? = null
        private set

    private val iapClient get() = Iap.getIapClient(HiveCoreInitializer.initContext)
    private var purchaseCallback: ((Boolean, String, PurchaseResultInfo?) -> Unit)? = null

    fun isHuaweiEnvReady(callback: (Boolean, String) -> Unit) {
        iapClient.isEnvReady()
            .addOnSuccessListener {
                carrierId = it.carrierId
                carrierCountry = it.country
                callback(true, "")
            }
            .addOnFailureListener { callback(false, it.message.orEmpty()) }
    }

    /** The store's products of the ids and price type (0 consumable, 2 subscription). */
    fun obtainProductInfo(priceType: Int, productIds: List<String>, callback: (Boolean, String, List<ProductInfo>) -> Unit) {
        if (productIds.isEmpty()) return callback(true, "", emptyList())
        iapClient.obtainProductInfo(ProductInfoReq().apply { setPriceType(priceType); setProductIds(productIds) })
            .addOnSuccessListener { callback(true, "", it.productInfoList.orEmpty()) }
            .addOnFailureListener { callback(false, it.message.orEmpty(), emptyList()) }
    }

    /** Opens the pay screen from the game's activity; the callback hears how it ended. */
    fun createPurchaseIntent(product: ProductInfo, payload: String?, callback: (Boolean, String, PurchaseResultInfo?) -> Unit) {
        val req = PurchaseIntentReq().apply { setProductId(product.productId); setPriceType(product.priceType); setDeveloperPayload(payload) }
        iapClient.createPurchaseIntent(req)
            .addOnSuccessListener { result ->
                val activity = HiveActivity.getRecentActivity() ?: return@addOnSuccessListener callback(false, "no activity to pay from", null)
                purchaseCallback = callback
                result.status.startResolutionForResult(activity, REQUEST_PURCHASE)
            }
            .addOnFailureListener { callback(false, it.message.orEmpty(), null) }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_PURCHASE) return
        val callback = purchaseCallback?.also { purchaseCallback = null } ?: return
        if (data == null) return callback(false, "pay screen ended without data ($resultCode)", null)
        callback(true, "", Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data))
    }

    /** Owned purchases of the price type, as (product id, purchase data, signature). */
    fun obtainOwnedPurchases(priceType: Int, callback: (Boolean, String, List<Triple<String, String, String>>) -> Unit) {
        iapClient.obtainOwnedPurchases(OwnedPurchasesReq().apply { setPriceType(priceType) })
            .addOnSuccessListener { result ->
                callback(true, "", result.itemList.indices.map { Triple(result.itemList[it], result.inAppPurchaseDataList[it], result.inAppSignature[it]) })
            }
            .addOnFailureListener { callback(false, it.message.orEmpty(), emptyList()) }
    }

    /** Consumes the purchase of the purchase data. */
    fun consumeOwnedPurchase(inAppPurchaseData: String, callback: (Boolean, String) -> Unit) {
        val purchaseToken = JSONObject(inAppPurchaseData).optString("purchaseToken")
        iapClient.consumeOwnedPurchase(ConsumeOwnedPurchaseReq().apply { setPurchaseToken(purchaseToken) })
            .addOnSuccessListener { callback(true, "") }
            .addOnFailureListener { callback(false, it.message.orEmpty()) }
    }

    private companion object {
        const val REQUEST_PURCHASE = 0x4857
    }
}
