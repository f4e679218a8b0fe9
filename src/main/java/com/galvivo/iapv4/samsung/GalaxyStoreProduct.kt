package com.galvivo.iapv4.samsung

import com.galvivo.iapv4.MarketProduct
import com.samsung.android.sdk.iap.lib.vo.ProductVo

/** A Galaxy Store product as the IAP server reads it. */
internal class GalaxyStoreProduct(val galaxyProduct: ProductVo) : MarketProduct() {
    init {
        setMarketPid(galaxyProduct.itemId)
        setMarketCurrency(galaxyProduct.currencyCode)
        setMarketPrice(galaxyProduct.itemPrice)
        setMarketTitle(galaxyProduct.itemName)
        setMarketDescription(galaxyProduct.itemDesc)
    }
}
