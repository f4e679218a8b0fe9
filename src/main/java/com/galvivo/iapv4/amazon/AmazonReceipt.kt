package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import org.json.JSONObject

/**
 * An Amazon Appstore purchase. The IAP server checks it with Amazon by its receipt id and the Appstore
 * user id, so hiveiapReceipt carries Amazon's receipt JSON and user JSON as Amazon gave them.
 */
class AmazonReceipt(
    product: IAPV4Product,
    userData: UserData,
    receipt: Receipt,
    iapPayload: String? = null,
    override val isRestore: Boolean = true
) : IAPV4Receipt(IAPV4Type.AMAZON_APPSTORE, product, 1) {
    override var iapPayload: String? = iapPayload
        protected set

    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_data, receipt.toJSON().toString())
            put(HiveKeys.KEY_user, userData.toJSON().toString())
        }.toString()
    }.getOrDefault("")

    override val uniqueId: String = receipt.receiptId
    override val purchaseLog = JSONObject()

    // Computed last, once all receipt fields are set
    override var bypassInfo: String = buildBypassInfo()
        protected set
}
