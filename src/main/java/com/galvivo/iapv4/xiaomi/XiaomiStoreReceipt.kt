/*
 * Wraps a Xiaomi store purchase as an IAPV4 receipt of type XIAOMI_APPSTORE. Five identifiers are
 * copied from the purchase info when the receipt is built. They are then written into the receipt
 * string, the log object, the text dump and the JSON form. isRestore defaults to true.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class XiaomiStoreReceipt(product: IAPV4.IAPV4Product, xiaomiStorePurchaseInfo: XiaomiStorePurchaseInfo, override var iapPayload: String?, override val isRestore: Boolean = true) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.XIAOMI_APPSTORE, product, 1) {
    val cpOrderId = xiaomiStorePurchaseInfo.cpOrderId
    val uid = xiaomiStorePurchaseInfo.uid
    val vid = xiaomiStorePurchaseInfo.vid
    val productCode = xiaomiStorePurchaseInfo.productCode
    val xiaomiUid = xiaomiStorePurchaseInfo.xiaomiUid

    /**
     * Property initializers run in declaration order, so the five fields above are already set
     * here. Any JSON error yields an empty string instead of throwing.
     */
    override val hiveiapReceipt = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_cpOrderId, cpOrderId)
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_productCode, productCode)
            put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
        }.toString()
    }.getOrDefault("")

    /**
     * cpOrderId also serves as the receipt's unique key, so two purchases sharing a cpOrderId
     * cannot be told apart by it.
     */
    override val uniqueId = cpOrderId

    /**
     * Only vid goes into the purchase log. A failure yields an empty JSONObject.
     */
    override val purchaseLog = kotlin.runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_vid, vid)
        }
    }.getOrDefault(JSONObject())

    override var bypassInfo = buildBypassInfo()

    override fun toString() = "${super.toString()}" +
            "\n    cpOrderId: $cpOrderId" +
            "\n    uid: $uid" +
            "\n    vid: $vid" +
            "\n    productCode: $productCode" +
            "\n    xiaomiUid: $xiaomiUid" +
            "\n"

    /**
     * Adds the same five keys as hiveiapReceipt on top of the parent's JSON.
     */
    override fun toJSON() = super.toJSON().apply {
        put(HiveKeys.KEY_cpOrderId, cpOrderId)
        put(HiveKeys.KEY_uid, uid)
        put(HiveKeys.KEY_vid, vid)
        put(HiveKeys.KEY_productCode, productCode)
        put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
    }
}
