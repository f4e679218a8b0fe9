/*
 * Builds a Google Play purchase receipt from three sources: a billing Purchase, the
 * PlayStoreProduct it was bought as, and the game's IAPV4Product. Every value is copied once in
 * init, so the receipt is a fixed snapshot of those objects at construction time. The market data
 * comes from the Play objects, while gameCurrency and gamePrice come from the game product.
 * hiveiapReceipt packs the raw purchase JSON and its signature together, uniqueId picks one
 * identifier for the purchase, and bypassInfo is filled last. toJSON extends the base receipt JSON
 * with these fields.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type

import org.json.JSONObject

class PlayStoreReceipt internal constructor(
    product: IAPV4Product,
    playStoreProduct: PlayStoreProduct,
    playStorePurchase: Purchase,
    iapPayload: String?=null,
    override val isRestore: Boolean = true
) : IAPV4Receipt(IAPV4Type.GOOGLE_PLAYSTORE, product, 6) {

    override var iapPayload: String? = iapPayload
        protected set

    /**
     * Raw purchase JSON exactly as Google returned it, kept unaltered alongside the signature that
     * covers it.
     */
    val purchaseData          : String
    val signature             : String
    val itemType              : String
    val orderId               : String

    val packageName           : String
    val productId             : String
    val purchaseTime          : Long
    val purchaseState         : Int
    val developerPayload      : String
    val token                 : String

    val gameCurrency          : String
    val gamePrice             : Double

    val obfuscatedAccountId   : String?
    val serverId              : String

    override val quantity            : Int
    override val hiveiapReceipt      : String
    override var bypassInfo          : String = ""
        protected set
    override val uniqueId            : String
    override val purchaseLog         : JSONObject


    init {
        purchaseData        = playStorePurchase.originalJson
        signature           = playStorePurchase.signature
        // Taken from the product details, not from the purchase.
        itemType            = playStoreProduct.type       // ex. inapp or subs
        orderId             = playStorePurchase.orderId
        packageName         = playStorePurchase.packageName
        // Only the first product id is kept, so a purchase holding several products reports just
        // one here.
        productId           = playStorePurchase.products[0]    // 첫 번째 사용
        purchaseTime        = playStorePurchase.purchaseTime
        purchaseState       = playStorePurchase.purchaseState        // PURCHASED : 1 , PENDING : 2
        developerPayload    = playStorePurchase.developerPayload
        token               = playStorePurchase.purchaseToken

        gameCurrency        = product.currency
        // Game-side currency and price from IAPV4Product, separate from the market price held by
        // playStoreProduct.
        gamePrice           = product.price

        obfuscatedAccountId = playStorePurchase.accountIdentifiers?.obfuscatedAccountId
        // Read from Configuration once at construction, so later changes to the server id do not
        // reach this receipt.
        serverId            = Configuration.serverId

        quantity            = playStorePurchase.quantity                // 구글 인앱의 수량

        // Wraps purchaseData and signature in one JSON object under Hive keys. If building it
        // throws, the receipt string is empty.
        hiveiapReceipt = runCatching {
            val receipt = JSONObject()
            receipt.put(HiveKeys.KEY_purchase_data , purchaseData)
            receipt.put(HiveKeys.KEY_signature     , signature)
            receipt.toString()
        }.getOrDefault("")

        // orderId가 비어 있으면 purchaseToken 사용
        uniqueId    = playStorePurchase.orderId.ifBlank { null } ?: playStorePurchase.purchaseToken
        purchaseLog = runCatching { JSONObject() }.getOrDefault(JSONObject())

        // Runs last in init, after every other field has been assigned.
        bypassInfo = buildBypassInfo()                                                        // 완성시킴
    }


    override fun toString(): String {
        return StringBuilder(super.toString())
            .append("\n    purchaseData: $purchaseData")
            .append("\n    signature: $signature")
            .append("\n")
            .append("\n    itemType: $itemType")
            .append("\n    orderId: $orderId")
            .append("\n    packageName: $packageName")
            .append("\n    productId: $productId")
            .append("\n    purchaseTime: $purchaseTime")
            .append("\n    purchaseState: $purchaseState")
            .append("\n    developerPayload: $developerPayload")
            .append("\n    token: $token")
            .append("\n    gameCurrency: $gameCurrency")
            .append("\n    gamePrice: $gamePrice")
            .append("\n")
            .toString()
    }


    /**
     * Adds the Play fields to the base receipt JSON, with productId stored under the sku key.
     * purchaseTime, purchaseState and quantity are not written here.
     */
    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_purchaseData    , purchaseData)
            put(HiveKeys.KEY_signature       , signature)
            put(HiveKeys.KEY_itemType        , itemType)
            put(HiveKeys.KEY_orderId         , orderId)
            put(HiveKeys.KEY_packageName     , packageName)
            put(HiveKeys.KEY_sku             , productId)
            put(HiveKeys.KEY_developerPayload, developerPayload)
            put(HiveKeys.KEY_token           , token)
            // Falls back to uid when vid is null.
            put(HiveKeys.KEY_vid            , account.vid ?: account.uid)
            put(HiveKeys.KEY_gameCurrency    , gameCurrency)
            put(HiveKeys.KEY_gamePrice       , gamePrice)
            put(HiveKeys.KEY_serverId        , serverId)
        }
    }

}
