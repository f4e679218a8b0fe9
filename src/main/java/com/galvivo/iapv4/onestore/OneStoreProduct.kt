package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.ProductDetail
import com.galvivo.iapv4.MarketProduct

/** A OneStore product ("inapp" or "subscription"), with its price as the IAP server reads it. */
class OneStoreProduct(val productDetail: ProductDetail) : MarketProduct() {
    init {
        setMarketPid(productDetail.productId)
        setMarketCurrency(productDetail.priceCurrencyCode)
        setMarketPrice(productDetail.price.toDoubleOrNull() ?: 0.0)
        setMarketTitle(productDetail.title)
    }
}
