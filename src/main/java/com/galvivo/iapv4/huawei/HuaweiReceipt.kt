package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import org.json.JSONObject

/**
 * A Huawei purchase: its purchase data and their signature go to the IAP server, the carrier with the log. The
 * payload is the developer payload the purchase was made with.
 */
class HuaweiReceipt(
    iapType: IAPV4.IAPV4Type,
    product: IAPV4.IAPV4Product,
    val inAppPurchaseData: String,
    val inAppDataSignature: String,
    val carrierId: String?,
    val carrierCountry: String?,
    override val isRestore: Boolean = true
) : IAPV4.IAPV4Receipt(iapType, product, 1) {
    private val purchaseData = JSONObject(inAppPurchaseData)

    override var iapPayload: String? = purchaseData.optString("developerPayload").ifEmpty { null }
        protected set
    override val hiveiapReceipt: String = JSONObject()
        .put(HiveKeys.KEY_purchaseData, inAppPurchaseData)
        .put(HiveKeys.KEY_signature, inAppDataSignature)
        .toString()
    override val uniqueId: String = purchaseData.optString("orderId")
    override val purchaseLog: JSONObject = JSONObject().put("carrier_id", carrierId).put("carrier_country", carrierCountry)
    override var bypassInfo: String = buildBypassInfo()
        protected set
}
