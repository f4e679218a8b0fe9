/*
 * Turns a Galaxy Store PurchaseVo into an IAPV4 receipt of type SAMSUNG_GALAXYSTORE. Its raw JSON
 * and purchase id feed the receipt string, the purchase log and uniqueId, and its pass-through
 * parameter becomes the payload. All of these are set during construction, before bypassInfo is
 * built.
 */
package com.galvivo.iapv4.samsung

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

/**
 * isRestore is true unless the caller passes false.
 */
class GalaxyStoreReceipt(
    product: IAPV4.IAPV4Product,
    val purchaseVo: PurchaseVo,
    override val isRestore: Boolean = true
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE, product, 1) {
    val purchaseData = purchaseVo.jsonString
    val purchaseId = purchaseVo.purchaseId

    override var iapPayload: String? = purchaseVo.passThroughParam
        protected set

    /**
     * A failure while building the JSON yields an empty string rather than an exception from the
     * constructor.
     */
    override val hiveiapReceipt: String = try {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
            put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
        }.toString()
    } catch (e: Throwable) {
        ""
    }

    override val uniqueId: String = purchaseVo.purchaseId

    override val purchaseLog: JSONObject = try {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
            put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
        }
    } catch (e: Throwable) {
        JSONObject()
    }

    /**
     * Initializers run in declaration order, so keep this after the properties above; they are
     * then already set when buildBypassInfo runs.
     */
    override var bypassInfo: String = buildBypassInfo()
        protected set

    override fun toString(): String {
        return super.toString() + StringBuilder().apply {
            append("\n    PurchaseVo: ${purchaseVo.dump()}")
            append("\n")
        }.toString()
    }

    /**
     * Adds the raw purchase JSON under a literal key; the purchase id is not added here.
     */
    override fun toJSON(): JSONObject {
        val ret = super.toJSON()
        ret.put("purchaseData", purchaseData)
        return ret
    }
}
