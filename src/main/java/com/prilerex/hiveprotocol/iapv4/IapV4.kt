package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.optStringOrNull
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ResultMsgResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The IAP server's API: one URL, the body's "api" names the call. Every answer carries "result" (0 success)
 * and "msg"; purchase logs may carry "iap_payload".
 */
abstract class IapV4<R : IapV4.IapV4Response>(response: R) : ProtocolApi<R>(response) {
    override val url get() = "${UrlManager.server}/iapv4"

    open class IapV4Response : ResultMsgResponse() {
        val iapV4Result get() = resultCode
        val iapV4ResultMsg get() = resultMsg
        var iapPayload: String? = null
            private set

        override fun parse(json: JSONObject) =
            super.parse(json).also { iapPayload = json.optStringOrNull("iap_payload") }
    }
}

/** The markets for this device: [{market_id, update_date, market_pid_list, market_subs_pid_list}]. */
class Market : IapV4<Market.MarketResponse>(MarketResponse()) {
    class MarketResponse : IapV4Response() {
        var markets: JSONArray? = null
            private set

        override fun parse(json: JSONObject) = super.parse(json).also { markets = json.optJSONArray("markets") }
    }
}

/** The market's products with the server's prices, and the date they last changed. */
class Product : IapV4<Product.ProductResponse>(ProductResponse()) {
    class ProductResponse : IapV4Response() {
        var products: JSONArray? = null
            private set
        var updateDate = ""
            private set

        override fun parse(json: JSONObject) = super.parse(json).also {
            products = json.optJSONArray("products")
            updateDate = json.optString("update_date")
        }
    }
}

/** A purchase log: pre-purchase, purchase or post-purchase. */
class Purchase : IapV4<IapV4.IapV4Response>(IapV4Response())

/** A store's payment signature, made by the server. */
class Signature : IapV4<Signature.SignatureResponse>(SignatureResponse()) {
    class SignatureResponse : IapV4Response() {
        var signature = ""
            private set

        override fun parse(json: JSONObject) = super.parse(json).also { signature = json.optString("signature") }
    }
}
