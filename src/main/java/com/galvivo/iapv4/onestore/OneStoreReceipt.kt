/*
 * Wraps one OneStore PurchaseData as an IAPV4Receipt of type ONESTORE and copies its fields into
 * read-only properties, along with the caller's storeCode. The developer payload is parsed for an
 * embedded iapPayload. The receipt string, unique id, purchase log and bypassInfo are then derived
 * in declaration order from the copied fields. toString and toJSON extend the base class output
 * with the copied fields.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.PurchaseData
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class OneStoreReceipt(iapProduct: IAPV4Product, purchaseData: PurchaseData, storeCode : String?, isRestore: Boolean = true) : IAPV4Receipt(IAPV4Type.ONESTORE, iapProduct, 7) {
    val purchase: PurchaseData = purchaseData

    /**
     * Expects developerPayload to be a JSON object that holds the payload under KEY_iapPayload. A
     * null or blank payload gives "". Invalid JSON or a missing key throws inside runCatching,
     * which also gives "". For example, a payload object whose KEY_iapPayload entry is "abc"
     * yields "abc".
     */
    override var iapPayload: String? = runCatching {
        if (purchase.developerPayload.isNullOrBlank()) ""
        else JSONObject(purchase.developerPayload).getString(KEY_iapPayload.value)
    }.getOrDefault("")
        protected set

    override val isRestore: Boolean = isRestore

    /**
     * purchaseData holds the raw original JSON text. developerPayload below keeps the unparsed
     * payload alongside the extracted iapPayload.
     */
    val purchaseData = purchase.originalJson
    val signature = purchase.signature
    val orderId: String = purchase.orderId
    val packageName = purchase.packageName
    val productId = purchase.productId
    val purchaseTime = purchase.purchaseTime
    val acknowledgeState = if(purchase.isAcknowledged) 1 else 0 // 0 => false, 1 => true
    val purchaseToken = purchase.purchaseToken
    val billingKey = purchase.billingKey
    val purchaseState = purchase.purchaseState
    val recurringState = purchase.recurringState
    val developerPayload = purchase.developerPayload
    val storeCode = storeCode

    /**
     * This must stay below signature, because properties initialise in
     * declaration order. Any exception yields "". The keys here differ from the ones toJSON writes
     * for the same values.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(KEY_purchase_data, purchase.originalJson)
            put(KEY_signature, signature)
        }.toString()
    }.getOrDefault("")

    /**
     * The store order id doubles as the receipt's unique id.
     */
    override val uniqueId: String = orderId

    /**
     * Records only the caller-supplied storeCode, which may be null. On any exception the log
     * falls back to an empty JSONObject.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(KEY_store_code, storeCode)
        }
    }.getOrDefault(JSONObject())

    // Computed last, once all receipt fields are set
    override var bypassInfo: String = buildBypassInfo()
        protected set

    /**
     * Appends the raw purchase JSON and the signature first, then each purchase detail on its own
     * line. developerPayload is not printed.
     */
    override fun toString(): String {
        var log: StringBuilder = StringBuilder(super.toString())
        log.append("\n    purchaseData: $purchaseData")
        log.append("\n    signature: $signature")

        log.append("\n")
        log.append("\n    orderId: $orderId")
        log.append("\n    packageName: $packageName")
        log.append("\n    productId: $productId")
        log.append("\n    purchaseTime: $purchaseTime")
        log.append("\n    acknowledgeState: $acknowledgeState")
        log.append("\n    purchaseToken: $purchaseToken")
        log.append("\n    billingKey: $billingKey")
        log.append("\n    purchaseState: $purchaseState")
        log.append("\n    recurringState: $recurringState")
        log.append("\n    storeCode: $storeCode")

        log.append("\n")
        return log.toString()
    }

    /**
     * Adds every copied field except developerPayload to the base JSON. acknowledgeState goes in
     * as the 0 or 1 integer, not as the boolean.
     */
    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(KEY_purchaseData, purchaseData)
            put(KEY_signature, signature)
            put(KEY_orderId, orderId)
            put(KEY_packageName, packageName)
            put(KEY_productId, productId)
            put(KEY_purchaseTime, purchaseTime)
            put(KEY_acknowledgeState, acknowledgeState)
            put(KEY_purchaseToken, purchaseToken)
            put(KEY_billingKey, billingKey)
            put(KEY_purchaseState, purchaseState)
            put(KEY_recurringState, recurringState)
            put(KEY_storeCode, storeCode)
        }
    }
}
