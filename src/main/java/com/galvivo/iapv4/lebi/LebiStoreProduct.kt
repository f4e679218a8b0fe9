package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/** One item of the Lebi store: its billItemId is the market pid, its price in Lebi (1 Lebi = 1 CNY). */
internal class LebiStoreProduct(item: JSONObject) : MarketProduct() {
    init {
        setMarketPid(item.getString("billItemId"))
        setMarketPrice(item.getDouble("price"))
        setMarketCurrency(item.getString("currency"))
        setMarketTitle(item.optString("itemName"))
        setMarketDescription(item.optString("description"))
    }
}
