package com.galvivo.iapv4.samsung

import android.content.Context
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/**
 * Samsung IAP calls with Kotlin callbacks, which Samsung IAP calls on the main thread.
 */
internal class GalaxyStoreHelper(context: Context) {
    private val iapHelper = IapHelper.getInstance(context)

    /** The store's products of the comma-separated ids; "" for all. */
    fun getProductsDetails(productIds: String, callback: (ErrorVo, List<ProductVo>?) -> Unit) =
        iapHelper.getProductsDetails(productIds) { errorVo, products -> callback(errorVo, products) }

    fun purchaseItem(itemId: String, passThroughParam: String, callback: (ErrorVo, PurchaseVo?) -> Unit) {
        iapHelper.startPayment(itemId, passThroughParam) { errorVo, purchaseVo -> callback(errorVo, purchaseVo) }
    }

    /** The owned items of a type: "item" or "subscription". */
    fun getOwnedList(productType: String, callback: (ErrorVo, List<OwnedProductVo>?) -> Unit) =
        iapHelper.getOwnedList(productType) { errorVo, owned -> callback(errorVo, owned) }

    /**
     * Consumes the owned consumable of the item id; the callback has that item once it is consumed. An owned
     * subscription is not consumed: the callback has it at once.
     */
    fun consumeItem(itemId: String, callback: (ErrorVo, OwnedProductVo?) -> Unit) = getOwnedList("all") { ownedError, owned ->
        val item = owned?.find { it.itemId == itemId }
        if (ownedError.errorCode != IapHelper.IAP_ERROR_NONE) return@getOwnedList callback(ownedError, null)
        if (item == null) return@getOwnedList callback(ErrorVo().apply { setError(IapHelper.IAP_ERROR_COMMON, "Item not owned: $itemId") }, null)
        if (item.type == "subscription") return@getOwnedList callback(ownedError, item)
        iapHelper.consumePurchasedItems(item.purchaseId) { errorVo, consumed ->
            callback(errorVo, item.takeIf { consumed?.singleOrNull()?.statusCode == 0 })
        }
    }

    fun disposeIapHelper() = iapHelper.dispose()
}
