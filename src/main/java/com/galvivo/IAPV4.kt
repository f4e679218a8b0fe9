/*
 * Declares the public in-app purchase API: a store-type enum, a purchase-parameter builder,
 * product and receipt data models, result listener interfaces and a set of entry points. Each
 * entry point logs its call, hands the work to IAPV4Impl, then logs an empty return, so outcomes
 * reach the caller through the listener passed in; only the few getters return values directly.
 * Products are parsed from snake_case JSON. Receipts wrap a store type and a product, derive
 * revenue from them, and encode a bypassInfo payload that also draws on shared Configuration,
 * Android and HiveLifecycle account values. IAPV4PurchaseParam values travel either through the
 * builder or as a JSON string, which toJson and setFromJson convert in both directions.
 */
package com.galvivo

import android.util.Base64
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONException
import org.json.JSONObject

object IAPV4 {
    /**
     * The simple name of this object, "IAPV4", tags every API log line below.
     */
    val TAG: String = IAPV4::class.java.simpleName
    /**
     * Numeric ids run from 0 to 17 without gaps and in declaration order, so value equals the
     * ordinal for every entry. findValue still matches by value, not by ordinal.
     */
    enum class IAPV4Type(val value: Int, val displayName: String) {
        NOT_SELECTED(0x00, "Unknown Store"),
        APPLE_APPSTORE(0x01, "Apple App Store"),
        GOOGLE_PLAYSTORE(0x02, "Google Play Store"),
        HIVE_LEBI(0x03, "Hive Lebi"),
        ONESTORE(0x04, "OneStore"),
        AMAZON_APPSTORE(0x05, "Amazon App Store"),
        SAMSUNG_GALAXYSTORE(0x06, "Samsung Galaxy Store"),
        HUAWEI_APPGALLERY(0x07, "Huawei App Gallery"),
        FUNTAP(0x08, "Funtap"),
        OPPO_APPMARKET(0x09, "OPPO App Market"),
        VIVO_APPSTORE(10, "VIVO App Store"),
        TENCENT_MYAPP(11, "Tencent Myapp"),
        XIAOMI_APPSTORE(12, "Xiaomi App Store"),
        HUAWEI_APPGALLERY_CHINA(13, "Huawei App Gallery China"),
        FACEBOOK_CLOUD_GAME(14, "Facebook Cloud Game"),
        HIVESTORE(15, "HiveStore"),
        STEAM(16, "Steam"),
        NOWGG(17, "Now.gg");

        /**
         * The decimal form of value, so VIVO_APPSTORE gives "10", not "0x0A".
         */
        val stringValue: String get() = value.toString()

        companion object {
            // Scans every entry in order, and the first whose value equals marketId wins.
            // findValue(2) returns GOOGLE_PLAYSTORE. An id with no entry, such as 99 or -1, falls
            // through to NOT_SELECTED, the same result as an explicit 0, so callers cannot tell an
            // unknown id from no store.
            fun findValue(marketId: Int): IAPV4Type {
                for(iapType in values()) {
                    if(iapType.value == marketId) {
                        return iapType
                    }
                }
                return NOT_SELECTED
            }
        }
    }

    // for IAPV4.purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener)
    class IAPV4PurchaseParam private constructor(
        val marketPid: String,
        val oldMarketPid: String?,
        val iapPayload: String?,
        val offerToken: String?,
    ) {
        /**
         * Starts with an empty marketPid and null optional fields. build() does no checking, so a
         * param with an empty marketPid can be built.
         */
        class Builder {
            private var marketPid: String = ""
            private var oldMarketPid: String? = null
            private var iapPayload: String? = null
            private var offerToken: String? = null

            fun getMarketPid(): String = marketPid

            fun getOldMarketPid(): String? = oldMarketPid

            fun getIapPayload(): String? = iapPayload

            fun getOfferToken(): String? = offerToken

            fun setMarketPid(marketPid: String): Builder {
                this.marketPid = marketPid
                return this
            }

            fun setOldMarketPid(oldMarketPid: String?): Builder {
                this.oldMarketPid = oldMarketPid
                return this
            }

            fun setIapPayload(iapPayload: String?): Builder {
                this.iapPayload = iapPayload
                return this
            }

            fun setOfferToken(offerToken: String?): Builder {
                this.offerToken = offerToken
                return this
            }

            /**
             * Parses source as a JSON object and overwrites all four fields. optString returns ""
             * for missing keys, so the optional fields end up as "" rather than null; for example,
             * {"marketPid":"p1"} yields oldMarketPid "". If source is not valid JSON, runCatching
             * swallows the exception and every field keeps its earlier value. The return inside
             * the block exits the function directly.
             */
            fun setFromJson(source: String): Builder {
                runCatching {
                    val jsonParam = JSONObject(source)
                    marketPid = jsonParam.optString("marketPid")
                    oldMarketPid = jsonParam.optString("oldMarketPid")
                    iapPayload = jsonParam.optString("iapPayload")
                    offerToken = jsonParam.optString("offerToken")
                    return this
                }
                return this
            }

            fun build(): IAPV4PurchaseParam {
                return IAPV4PurchaseParam(marketPid, oldMarketPid, iapPayload, offerToken)
            }
        }

        /**
         * Null optional fields are written as empty strings, so all four keys are always present.
         * Passing this output back to setFromJson gives "" for those fields, not null.
         */
        @Throws(JSONException::class)
        fun toJson(): String {
            val jsonParams = JSONObject()
            jsonParams.put("marketPid", marketPid)
            jsonParams.put("oldMarketPid", oldMarketPid.orEmpty())
            jsonParams.put("iapPayload", iapPayload.orEmpty())
            jsonParams.put("offerToken", offerToken.orEmpty())
            return jsonParams.toString()
        }

        /**
         * A multi-line log form in which null fields print as the text null, unlike toJson, which
         * writes empty strings.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.appendLine("[PurchaseParam]")
            sb.appendLine("    marketPid: $marketPid")
            sb.appendLine("    oldMarketPid: $oldMarketPid")
            sb.appendLine("    iapPayload: $iapPayload")
            sb.appendLine("    offerToken: $offerToken")

            return sb.toString()
        }
    }

    /**
     * A mutable product record whose fields default to empty strings and zeros. None of the
     * constructors sets originalMarketJson, so it changes only through a later assignment.
     */
    class IAPV4Product : DataModel {
        var productType = ""
        var marketPid = ""
        var iconURL = ""
        var currency = ""
        var price = 0.0
        var displayPrice = ""
        var title = ""
        var description = ""
        var originalJson = ""
        var originalMarketJson = ""
        var displayOriginalPrice = ""
        var originalPrice = 0.0
        var coinsReward = 0

        constructor() : super()
        @Throws(JSONException::class)
        constructor(jsonProductInfo: String) : super() {
            // Input that is empty or only whitespace is rejected before parsing, with a
            // JSONException whose message calls it null.
            if(jsonProductInfo.isBlank()) throw JSONException("jsonProductInfo is null")
            originalJson = jsonProductInfo
            // Missing keys fall back quietly: strings to "", price and original_price to 0.0, and
            // coins_reward to 0. The JSONObject constructor itself throws JSONException when the
            // text is not a JSON object.
            JSONObject(originalJson).apply {
                productType = optString("product_type")
                marketPid = optString("market_pid")
                currency = optString("currency")
                price = optDouble("price", 0.0)
                // display_price is the one required field, and a missing or blank value aborts
                // construction. The message includes the marketPid read just above, for example
                // "jsonProductInfo (gem_100) display_price is empty.".
                displayPrice = optString("display_price").also {
                    if(it.isBlank()) throw JSONException("jsonProductInfo ($marketPid) display_price is empty.")
                }
                title = optString("title")
                description = optString("description")
                displayOriginalPrice = optString("display_original_price")
                originalPrice = optDouble("original_price", 0.0)
                // Unlike the other keys, the icon is read from the camelCase key iconUrl.
                iconURL = optString("iconUrl")
                coinsReward = optInt("coins_reward")
            }
        }
        /**
         * Builds a product from fields already split out. iconURL, both original-price fields,
         * coinsReward and originalMarketJson stay at their defaults.
         */
        constructor(
            productType: String,
            marketPid: String,
            currency: String,
            price: Double,
            displayPrice: String,
            title: String,
            description: String,
            originalJson: String
        ) : super() {
            this.productType = productType
            this.marketPid = marketPid
            this.currency = currency
            this.price = price
            this.displayPrice = displayPrice
            this.title = title
            this.description = description
            this.originalJson = originalJson
        }
        override fun toString(): String {
            val sb = StringBuilder()
            sb.appendLine("[IAPV4Product]")
            sb.appendLine("    productType: $productType")
            sb.appendLine("    marketPid: $marketPid")
            sb.appendLine("    currency: $currency")
            sb.appendLine("    price: $price")
            sb.appendLine("    displayPrice: $displayPrice")
            sb.appendLine("    title: $title")
            sb.appendLine("    description: $description")
            sb.appendLine("    display_original_price: $displayOriginalPrice")
            sb.appendLine("    original_price: $originalPrice")
            sb.appendLine("    iconURL: $iconURL")
            sb.appendLine("    coinsReward: $coinsReward")
            sb.appendLine("    originalMarketJson: $originalMarketJson")
            return sb.toString()
        }

        /**
         * Keys here are camelCase, and description is written as productDescription. This output
         * therefore does not match the snake_case input of the JSON constructor, and feeding it
         * back would fail on the missing display_price.
         */
        override fun toJSON(): JSONObject {
            return JSONObject().apply {
                put("productType", productType)
                put("marketPid", marketPid)
                put("currency", currency)
                // org.json refuses NaN doubles with a JSONException, so a NaN price is left out
                // rather than breaking the whole object.
                if(!price.isNaN()) put("price", price)
                put("displayPrice", displayPrice)
                put("title", title)
                put("productDescription", description)
                put("originalJson", originalJson)
                put("originalMarketJson", originalMarketJson)
                put("displayOriginalPrice", displayOriginalPrice)
                if(!originalPrice.isNaN()) put("originalPrice", originalPrice)
                put("iconURL", iconURL)
                put("coinsReward", coinsReward)
            }
        }
    }

    /**
     * The base for store-specific receipts. Subclasses supply uniqueId, purchaseLog,
     * hiveiapReceipt and bypassInfo, and may override quantity, isRestore, account and iapPayload,
     * while type, product and receiptLevel are fixed at construction.
     */
    abstract class IAPV4Receipt : DataModel {
        val receiptLevel: Int
        val type: IAPV4Type
        val product: IAPV4Product
        open val quantity: Int = 1
        /**
         * Defaults to true. buildBypassInfo turns it into request_type 2 when true and 1 when
         * false.
         */
        open val isRestore = true
        /**
         * The default is read once, when the receipt is constructed, so the receipt keeps the
         * account object that HiveLifecycle.account returned at that moment.
         */
        open val account: HiveLifecycle.HiveAccount = HiveLifecycle.account
        abstract val uniqueId: String
        abstract val purchaseLog: JSONObject
        open var iapPayload: String? = null
            protected set
        abstract val hiveiapReceipt: String
        abstract var bypassInfo: String
            protected set
        /**
         * Recomputed on every read from the current price and quantity. For example, price 1.99
         * with quantity 3 gives about 5.97, because binary floating point is not exact.
         */
        val revenue: Double get() = product.price * quantity

        constructor(type: IAPV4Type, product: IAPV4Product, receiptLevel: Int) : super() {
            this.type = type
            this.product = product
            this.receiptLevel = receiptLevel
        }

        // Builds the Base64 (NO_WRAP) encoded JSON of purchase and device information
        protected fun buildBypassInfo(): String {
            // Starts as an empty object, and the filled object replaces it only if every put
            // succeeds. Any failure, such as a NaN or infinite price or revenue that org.json
            // refuses, yields the encoding of {} instead of a partial object.
            var bypassJson = JSONObject()
            runCatching {
                bypassJson = JSONObject().apply {
                    put(HiveKeys.KEY_market_id, type.value)
                    put(HiveKeys.KEY_appid, Configuration.appId)
                    put(HiveKeys.KEY_appversion, Android.appVersion)
                    put(HiveKeys.KEY_did, account.did)
                    put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                    put(HiveKeys.KEY_country, Android.country)
                    put(HiveKeys.KEY_language, Android.language)
                    put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                    put(HiveKeys.KEY_vid, account.vid)
                    put(HiveKeys.KEY_vid_type, account.vidType)
                    put(HiveKeys.KEY_uid, account.uid)
                    put(HiveKeys.KEY_server_id, Configuration.serverId)
                    put(HiveKeys.KEY_device_model, Android.deviceModel)
                    put(HiveKeys.KEY_os_version, Android.OSVersion)
                    put(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                    put(HiveKeys.KEY_price, product.price)
                    put(HiveKeys.KEY_original_price, product.originalPrice)
                    put(HiveKeys.KEY_currency, product.currency)
                    put(HiveKeys.KEY_market_pid, product.marketPid)
                    // hiveiapReceipt is abstract, so this reads the subclass's value as it stands
                    // when the method runs.
                    put(HiveKeys.KEY_hiveiap_receipt, hiveiapReceipt)
                    put(HiveKeys.KEY_receipt_level, receiptLevel)
                    put(HiveKeys.KEY_hive_timezone, Configuration.timezone)
                    put(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                    put(HiveKeys.KEY_quantity, quantity)
                    // With org.json, putting a null value removes the key, so a receipt without a
                    // payload has no iap_payload entry at all.
                    put(HiveKeys.KEY_iap_payload, iapPayload)
                    put(HiveKeys.KEY_account_uuid, account.accountUuid)
                    put(HiveKeys.KEY_request_type, if(isRestore) 2 else 1)
                    put(HiveKeys.KEY_product_type, product.productType)
                    put(HiveKeys.KEY_revenue, revenue)
                }
            }
            // toByteArray() uses UTF-8, and NO_WRAP keeps the Base64 result on one line with no
            // newline characters.
            return Base64.encodeToString(bypassJson.toString().toByteArray(), Base64.NO_WRAP)
        }

        /**
         * The payload is assigned before anything else so that buildBypassInfo(), when it is used as
         * the fallback, already encodes the new value. If the stored bypassInfo parses as a JSON
         * object, only its iap_payload key is replaced. Otherwise bypassInfo is rebuilt from
         * scratch.
         */
        internal fun setIapPayload(payload: String?) {
            iapPayload = payload
            val updated = runCatching {
                // For example, a stored {"iap_payload":"a"} becomes {"iap_payload":"b"} with its
                // other keys kept, and a null payload removes the key. The result is stored as
                // plain JSON text, not Base64-encoded like the output of buildBypassInfo.
                JSONObject(bypassInfo).put(HiveKeys.KEY_iap_payload, iapPayload).toString()
            }
            val jsonBase64: String = buildBypassInfo()
            bypassInfo = updated.getOrDefault(jsonBase64)
        }

        /**
         * Leaves out bypassInfo, uniqueId and purchaseLog. toJSON below adds bypassInfo but still
         * omits the other two.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.appendLine("[IAPV4Receipt $type]")
            sb.appendLine("    type: $type")
            sb.appendLine("    product: $product")
            sb.appendLine("    quantity: $quantity")
            sb.appendLine("    revenue: $revenue")
            sb.appendLine("    iapPayload: $iapPayload")
            sb.appendLine("    hiveiapReceipt: $hiveiapReceipt")
            return sb.toString()
        }

        override fun toJSON(): JSONObject {
            return JSONObject().apply {
                // A failing put is printed and swallowed, so keys added before the failure stay
                // and the rest are missing. A NaN revenue, for example, stops the object before
                // iapPayload. product.toJSON itself already skips a NaN price.
                try {
                    put("type", type.name)
                    put("product", product.toJSON())
                    put("quantity", quantity)
                    put("revenue", revenue)
                    put("iapPayload", iapPayload)
                    put("hiveiapReceipt", hiveiapReceipt)
                    put("bypassInfo", bypassInfo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Every listener receives a ResultAPI carrying the outcome. The list and receipt arguments are
     * nullable, so a handler has to cope with their absence.
     */
    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance:Int)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String)
    }

    /**
     * Every entry point below has this shape: log the call under TAG, delegate to IAPV4Impl, then
     * log an empty return. The return log shows only that the delegation returned, not that the
     * listener has fired.
     */
    fun marketConnect(listener: IAPV4MarketInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.marketConnect(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun getProductInfo(listener: IAPV4ProductInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.getProductInfo(listener); LoggerImpl.apiReturnLog(TAG, "") }
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.getSubscriptionProductInfo(listener); LoggerImpl.apiReturnLog(TAG, "") }

    /**
     * Only the listener is logged, not the product id list. A null list is passed through
     * unchanged.
     */
    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.getMarketProductInfo(marketPidList, listener); LoggerImpl.apiReturnLog(TAG, "") }
    /**
     * Logs the full iapPayload text along with the market product id.
     */
    fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) { LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid, iapPayload = $iapPayload, listener = $listener"); IAPV4Impl.purchase(marketPid, iapPayload, listener); LoggerImpl.apiReturnLog(TAG, "") }

    /**
     * Wraps the older argument style into an IAPV4PurchaseParam with no offerToken, then goes
     * through the same IAPV4Impl.purchaseSubscription as the next method. Only the payload's
     * length is logged (12 for a 12-character payload), and an empty string when it is null.
     */
    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, iapPayload: String?, listener: IAPV4PurchaseListener) { LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid, iapPayload = ${iapPayload?.length ?: ""}, listener = $listener"); IAPV4Impl.purchaseSubscription(IAPV4PurchaseParam.Builder().setMarketPid(marketPid).setOldMarketPid(oldMarketPid).setIapPayload(iapPayload).build(), listener); LoggerImpl.apiReturnLog(TAG, "") }
    /**
     * The log uses param.toString(), so unlike the update variant above it includes the full
     * iapPayload and offerToken text.
     */
    fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) { LoggerImpl.apiCalledLog(TAG, param.toString()); IAPV4Impl.purchaseSubscription(param, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun voidPurchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) { LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid, iapPayload = $iapPayload, listener = $listener"); IAPV4Impl.voidPurchase(marketPid, iapPayload, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun restore(listener: IAPV4RestoreListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.restore(listener); LoggerImpl.apiReturnLog(TAG, "") }
    fun restoreSubscription(listener: IAPV4RestoreListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.restoreSubscription(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun voidRestore(listener: IAPV4RestoreListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.voidRestore(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) { LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid listener = $listener"); IAPV4Impl.transactionFinish(marketPid, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun voidTransactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) { LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid listener = $listener"); IAPV4Impl.voidTransactionFinish(marketPid, listener); LoggerImpl.apiReturnLog(TAG, "") }

    /**
     * Only the listener is logged, not the list of product ids.
     */
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.transactionMultiFinish(marketPidList, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun showMarketSelection(listener: IAPV4MarketInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.showMarketSelection(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.getBalanceInfo(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun showCharge(listener: IAPV4BalanceInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.showCharge(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); IAPV4Impl.checkPromotePurchase(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun setPromotePurchaseMarketPid (marketPID: String) { LoggerImpl.apiCalledLog(TAG, "marketPID : $marketPID"); IAPV4Impl.setPromotePurchaseMarketPid(marketPID); LoggerImpl.apiReturnLog(TAG, "") }

    /**
     * IAPV4Impl holds the selected market as an Int, and findValue converts it. An id outside the
     * enum is therefore reported as NOT_SELECTED.
     */
    fun getSelectedMarket(): IAPV4Type { LoggerImpl.apiCalledLog(TAG, ""); val value = IAPV4Type.findValue(IAPV4Impl.selectedMarket); LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : $value"); return value }
    /**
     * Returns, and logs, the value IAPV4Impl derives from the current shared HiveLifecycle
     * account.
     */
    fun getAccountUuid(): String? { LoggerImpl.apiCalledLog(TAG, ""); val value = IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account); LoggerImpl.apiReturnLog(TAG, "getAccountUuid : $value"); return value }

    /**
     * Writes straight to the shared account, without logging and without going through IAPV4Impl.
     * buildBypassInfo reads uid from a receipt's account each time it runs, so receipts holding
     * this same account object encode the new uid from then on.
     */
    fun setUid(uid: String?) {
        HiveLifecycle.account.uid = uid
    }
    fun getWechatAppId(): String? = LebiOnWXPay.wechatAppId
    /**
     * A null argument is stored in LebiOnWXPay as an empty string.
     */
    fun setWechatAppId(wechatAppId: String?) { LebiOnWXPay.wechatAppId = wechatAppId ?: "" }
    fun getWechatPaymentKey(): String? = LebiOnWXPay.wechatPaymentKey
    /**
     * As with the app id, a null key is stored as an empty string.
     */
    fun setWechatPaymentKey(wechatPaymentKey: String?) { LebiOnWXPay.wechatPaymentKey = wechatPaymentKey ?: "" }

}
