package com.galvivo.iapv4.facebook

import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/** A product of the cloud game's catalog, as the IAP server reads it. */
class FBCloudGameProduct internal constructor(catalogProduct: JSONObject) : MarketProduct() {
    init {
        setMarketPid(catalogProduct.optString("productID"))
        setMarketCurrency(catalogProduct.optString("priceCurrencyCode"))
        setMarketPrice(catalogProduct.optDouble("priceAmount", 0.0))
        setMarketTitle(catalogProduct.optString("title"))
        setMarketDescription(catalogProduct.optString("description"))
    }
}
