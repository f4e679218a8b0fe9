package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Product
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/**
 * An Amazon Appstore product. Amazon gives its price only as display text (e.g. "$0.99"), so the IAP
 * server gets Amazon's own product JSON, with the sku as product_id.
 */
class AmazonStoreProduct(val amazonProduct: Product) : MarketProduct() {
    init {
        setMarketPid(amazonProduct.sku)
    }

    override fun toJSONObject(): JSONObject = amazonProduct.toJSON().put("product_id", marketPid)
}
