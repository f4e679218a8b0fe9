/*
 * Wraps a Facebook Cloud Game purchase as a Hive receipt and computes every derived value once, at
 * construction. The purchase's raw JSON string is kept as purchaseData and reused for the receipt
 * string, the purchase log and the toJSON output. Afterwards only the payload and the bypass info
 * can change, through their setters.
 */
package com.galvivo.iapv4.facebook

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

/**
 * isRestore defaults to true, so a caller that omits it produces a restore receipt.
 */
class FBCloudGameReceipt(
    product: IAPV4Product,
    fbProduct: FBCloudGameProduct,
    fbPurchase: FBCloudGamePurchase,
    iapPayload: String? = null,
    override val isRestore: Boolean = true
) : IAPV4Receipt(IAPV4Type.FACEBOOK_CLOUD_GAME, product, 11)
{
    private val purchaseData: String
    override var iapPayload: String?
        protected set
    override val hiveiapReceipt: String
    override val uniqueId: String
    override var bypassInfo: String
        protected set
    override val purchaseLog: JSONObject

    init {
        this.iapPayload = iapPayload
        purchaseData = fbPurchase.jsonString
        // If building the JSON throws, the receipt string becomes empty instead of construction
        // failing.
        hiveiapReceipt = runCatching {
            JSONObject().also {
                put(it, HiveKeys.KEY_purchase_data, purchaseData)
            }.toString()
        }.getOrDefault("")

        // A blank payment id falls back to the purchase token.
        uniqueId = fbPurchase.paymentID.takeIf { it.isNotBlank() } ?: fbPurchase.purchaseToken

        bypassInfo = buildBypassInfo()

        // Holds its own JSONObject with the same purchase data; a failure falls back to an empty
        // object.
        purchaseLog = runCatching {
            JSONObject().also {
                put(it, HiveKeys.KEY_purchase_data, purchaseData)
            }
        }.getOrElse { JSONObject() }
    }

    override fun toString(): String {
        return super.toString() + "\n" +
                "    purchase_data: " + purchaseData + "\n"
    }

    /**
     * Adds the purchase data to the base JSON under the same key used in the receipt string.
     */
    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        put(json, HiveKeys.KEY_purchase_data, purchaseData)
        return json
    }
}
