/*
 * Copies the fields of a VivoStorePurchaseInfo into an IAPV4 receipt of type VIVO_APPSTORE, along
 * with a payload that the caller supplies separately. The same seven values feed the receipt
 * string, toString and toJSON. The purchase log carries only vid, and uniqueId is transNo.
 * Everything is set in the constructor, so bypassInfo, which is built last, sees the finished
 * fields.
 */
package com.galvivo.iapv4.vivo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class VivoStoreReceipt(
    product: IAPV4.IAPV4Product,
    vivoStorePurchaseInfo: VivoStorePurchaseInfo,
    iapPayload: String?,
    override val isRestore: Boolean = true
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.VIVO_APPSTORE, product, 1) {

    /**
     * Comes from the constructor argument, not from the purchase info, and may be null.
     */
    override var iapPayload: String? = iapPayload
        protected set
    /**
     * These must stay above hiveiapReceipt and purchaseLog, whose initializers read them.
     */
    val transNo = vivoStorePurchaseInfo.transNo
    val uid = vivoStorePurchaseInfo.uid
    val vid = vivoStorePurchaseInfo.vid
    val productId = vivoStorePurchaseInfo.productId
    val cpOrderNumber = vivoStorePurchaseInfo.cpOrderNumber
    val productPrice = vivoStorePurchaseInfo.productPrice
    val isReOrder = vivoStorePurchaseInfo.isReOrder

    /**
     * If any put throws, the receipt becomes an empty string instead of failing construction.
     */
    override val hiveiapReceipt: String = try {
        JSONObject().apply {
            put(HiveKeys.KEY_transNo, transNo)
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
            put(HiveKeys.KEY_productPrice, productPrice)
            put(HiveKeys.KEY_is_reorder, isReOrder)
        }.toString()
    } catch (e: Throwable) {
        ""
    }

    override val uniqueId = transNo

    /**
     * Only vid goes into the log, under its own purchase key; on failure the log is an empty
     * object.
     */
    override val purchaseLog: JSONObject = try {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_vid, vid)
        }
    } catch (e: Throwable) {
        JSONObject()
    }

    /**
     * Initializers run in declaration order, so this must stay below the fields; they are then
     * already set when buildBypassInfo runs.
     */
    override var bypassInfo: String = buildBypassInfo()
        protected set

    override fun toString(): String {
        return super.toString() + StringBuilder().apply {
            append("\n    transNo: ${transNo}")
            append("\n    uid: ${uid}")
            append("\n    vid: ${vid}")
            append("\n    productId: ${productId}")
            append("\n    cpOrderNumber: ${cpOrderNumber}")
            append("\n    productPrice: ${productPrice}")
            append("\n    is_reorder: ${isReOrder}")
            append("\n")
        }.toString()
    }

    /**
     * Writes the same seven keys as hiveiapReceipt on top of the base JSON.
     */
    override fun toJSON(): JSONObject {
        val ret = super.toJSON()
        ret.put(HiveKeys.KEY_transNo, transNo)
        ret.put(HiveKeys.KEY_uid, uid)
        ret.put(HiveKeys.KEY_vid, vid)
        ret.put(HiveKeys.KEY_productId, productId)
        ret.put(HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
        ret.put(HiveKeys.KEY_productPrice, productPrice)
        ret.put(HiveKeys.KEY_is_reorder, isReOrder)
        return ret
    }
}
