/*
 * Wraps one LebiStorePurchaseInfo as an IAPV4Receipt of type HIVE_LEBI and copies its fields into
 * read-only properties. From those copies it derives, in declaration order, a compact JSON receipt
 * string, a unique id, a purchase log and bypassInfo. toString and toJSON add the same fields to
 * the base class output.
 */
package com.galvivo.iapv4.lebi

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class LebiStoreReceipt(product: IAPV4Product, iapPayload: String?, lebiStorePurchaseInfo: LebiStorePurchaseInfo, isRestore: Boolean = true) : IAPV4Receipt(IAPV4Type.HIVE_LEBI, product, 1) {
    override var iapPayload: String? = iapPayload
        protected set
    override val isRestore: Boolean = isRestore

    /**
     * vidType is read from the inherited account at construction, not from the purchase info.
     */
    val vidType = account.vidType
    val uid = lebiStorePurchaseInfo.uid
    val vid = lebiStorePurchaseInfo.vid
    val tradeno = lebiStorePurchaseInfo.tradeNo
    val billItemId = lebiStorePurchaseInfo.billItemId
    val gameName = lebiStorePurchaseInfo.gameName
    val appId = lebiStorePurchaseInfo.appId
    val tradeMoney = lebiStorePurchaseInfo.tradeMoney
    val tradeDate = lebiStorePurchaseInfo.tradeDate
    val itemName = lebiStorePurchaseInfo.itemName
    val originalJson = lebiStorePurchaseInfo.originalJson

    /**
     * This must stay below the fields it reads, because properties initialise in declaration
     * order. Any exception while building the JSON yields an empty string.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(KEY_uid, uid)
            put(KEY_vid, vid)
            put(KEY_vid_type, vidType)
            put(KEY_tradeno, tradeno)
            put(KEY_billitemid, billItemId)
        }.toString()
    }.getOrDefault("")

    /**
     * The trade number doubles as the receipt's unique id.
     */
    override val uniqueId: String = tradeno

    /**
     * On any exception the log falls back to an empty JSONObject rather than null.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(KEY_purchase_vid, vid)
        }
    }.getOrDefault(JSONObject())

    // Computed last, once all receipt fields are set
    override var bypassInfo: String = buildBypassInfo()
        protected set

    /**
     * Blank lines split the output into three groups after the base text: the bill item, then the
     * identity and trade number, then the game and item details.
     */
    override fun toString(): String {
        var log: StringBuilder = StringBuilder(super.toString())
        log.append("\n    billItemId: $billItemId")

        log.append("\n")
        log.append("\n    uid: $uid")
        log.append("\n    vid: $vid")
        log.append("\n    tradeno: $tradeno")
        log.append("\n")
        log.append("\n    gameName: $gameName")
        log.append("\n    appId: $appId")
        log.append("\n    tradeMoney: $tradeMoney")
        log.append("\n    tradeDate: $tradeDate")
        log.append("\n    itemName: $itemName")
        log.append("\n    originalJson: $originalJson")

        log.append("\n")
        return log.toString()
    }

    override fun toJSON(): JSONObject {
        // Adds every copied field except vidType to the base JSON. The bill item goes under
        // KEY_billItemId here, while hiveiapReceipt uses KEY_billitemid.
        return super.toJSON().apply {
            put(KEY_tradeno, tradeno)
            put(KEY_uid, uid)
            put(KEY_vid, vid)
            put(KEY_billItemId, billItemId)
            put(KEY_gameName, gameName)
            put(KEY_appId, appId)
            put(KEY_tradeMoney, tradeMoney)
            put(KEY_tradeDate, tradeDate)
            put(KEY_itemName, itemName)
            put(KEY_originalJson, originalJson)
        }
    }
}
