/*
 * Copies a Huawei ProductInfo's id, currency, price, name and description into the MarketProduct
 * fields, once, at construction.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo

/** A Huawei product as the IAP server reads it. */
internal class HuaweiStoreProduct(val huaweiProduct: ProductInfo) : MarketProduct() {
    init {
        setMarketPid(huaweiProduct.productId)
        setMarketCurrency(huaweiProduct.currency)
        // Micros to units: 6990000 becomes 6.99.
        setMarketPrice(huaweiProduct.microsPrice / 1_000_000.0)
        setMarketTitle(huaweiProduct.productName)
        setMarketDescription(huaweiProduct.productDesc)
    }
}
