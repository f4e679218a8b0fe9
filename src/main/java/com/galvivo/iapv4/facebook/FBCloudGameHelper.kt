package com.galvivo.iapv4.facebook

import com.facebook.FacebookRequestError
import com.facebook.GraphResponse
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hiveprotocol.objects
import org.json.JSONObject

/**
 * Facebook cloud game purchase calls with Kotlin callbacks, on the main thread. Callbacks carry success, the
 * request's error and the answer.
 */
internal class FBCloudGameHelper {
    private val context get() = HiveCoreInitializer.initContext

    /** Ready once the cloud game answers and its catalog is read into FBCloudGame's products. */
    fun onReady(callback: (Boolean) -> Unit) = InAppPurchaseLibrary.onReady(context, null) { ready ->
        if (ready.error != null) return@onReady callback(false)
        InAppPurchaseLibrary.getCatalog(context, null) { catalog ->
            for (json in catalog.jsonArray.objects()) {
                val product = FBCloudGameProduct(json)
                FBCloudGame.fbCloudGameProducts[product.marketPid] = product
            }
            callback(catalog.error == null)
        }
    }

    fun purchase(productID: String, developerPayload: String?, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) =
        InAppPurchaseLibrary.purchase(context, JSONObject().put("productID", productID).put("developerPayload", developerPayload)) {
            callback(it.error == null, it.error, it.jsonObject?.let(::FBCloudGamePurchase))
        }

    /** The purchases not consumed yet. */
    fun getPurchases(callback: (Boolean, FacebookRequestError?, List<FBCloudGamePurchase>?) -> Unit) =
        InAppPurchaseLibrary.getPurchases(context, null) { response: GraphResponse ->
            val purchases = response.jsonArray?.objects()?.map(::FBCloudGamePurchase)
            callback(response.error == null, response.error, purchases)
        }

    /** Consumes the player's purchase of the product; the callback has that purchase (null when none). */
    fun consumePurchase(productID: String, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) =
        getPurchases { success, error, purchases ->
            val purchase = purchases?.find { it.productID == productID }
            if (!success || purchase == null) return@getPurchases callback(false, error, null)
            InAppPurchaseLibrary.consumePurchase(context, JSONObject().put("purchaseToken", purchase.purchaseToken)) {
                callback(it.error == null, it.error, purchase)
            }
        }
}
