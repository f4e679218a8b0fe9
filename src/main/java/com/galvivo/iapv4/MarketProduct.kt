package com.galvivo.iapv4

import org.json.JSONObject

/**
 * A store's own product, as each market reads it from its store. Its JSON goes to the IAP server in the
 * product request and is kept with the server's product (IAPV4Product.originalMarketJson).
 */
abstract class MarketProduct {
    var marketPid = ""
        private set
    private var marketCurrency = ""
    private var marketPrice = 0.0
    private var marketTitle = ""
    private var marketDescription = ""

    fun setMarketPid(pid: String) { marketPid = pid }
    fun setMarketCurrency(currency: String) { marketCurrency = currency }
    fun setMarketPrice(price: Double) { marketPrice = price }
    fun setMarketTitle(title: String) { marketTitle = title }
    fun setMarketDescription(description: String) { marketDescription = description }

    /** The store's product as the IAP server reads it; a market with more fields gives its own. */
    open fun toJSONObject(): JSONObject? = JSONObject()
        .put("product_id", marketPid)
        .put("price", marketPrice)
        .put("price_currency_code", marketCurrency)
        .put("title", marketTitle)
        .put("description", marketDescription)
}
