/*
 * Wraps an OPPO app-market purchase as an IAPV4 receipt. The constructor copies five fields from
 * the purchase info, then builds a JSON receipt string, a purchase log holding vid, a unique id
 * taken from orderId, and bypass info. toJSON adds the same five fields to the base JSON.
 */
package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class OppoStoreReceipt(
    product: IAPV4.IAPV4Product,
    oppoStorePurchaseInfo: OppoStorePurchaseInfo,
    iapPayload: String?,
    override val isRestore: Boolean = true,
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.OPPO_APPMARKET, product, 1) {

    override var iapPayload: String? = iapPayload
        protected set

    var orderId = oppoStorePurchaseInfo.orderId

    var uid = oppoStorePurchaseInfo.uid

    var vid = oppoStorePurchaseInfo.vid

    var productId = oppoStorePurchaseInfo.productId

    var oppoUid = oppoStorePurchaseInfo.oppoUid

    /**
     * Built once during construction from the field values at that moment, so later reassignment
     * of orderId or the others leaves it unchanged; any JSON failure yields an empty string.
     */
    override val hiveiapReceipt: String = run {
        return@run runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_orderId, orderId)
                put(HiveKeys.KEY_uid, uid)
                put(HiveKeys.KEY_vid, vid)
                put(HiveKeys.KEY_productId, productId)
                put(HiveKeys.KEY_oppoUid, oppoUid)
            }.toString()
        }.getOrElse {
            ""
        }
    }
    
    override fun toString(): String {
        return StringBuilder(super.toString())
            .append("\n    orderId: $orderId")
            .append("\n    uid: $uid")
            .append("\n    vid: $vid")
            .append("\n    productId: $productId")
            .append("\n    oppoUid: $oppoUid")
            .append("\n")
            .toString()
    }

    /**
     * Copied from orderId at creation, so it keeps that value even if orderId is reassigned.
     */
    override val uniqueId: String = orderId

    override val purchaseLog: JSONObject = run {
        return@run runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_purchase_vid, vid)
            }
        }.getOrElse {
            JSONObject()
        }
    }

    /**
     * Set once during construction by buildBypassInfo, after the fields above are initialized.
     */
    override var bypassInfo: String = buildBypassInfo()
        protected set

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_oppoUid, oppoUid)
        }
    }
}
