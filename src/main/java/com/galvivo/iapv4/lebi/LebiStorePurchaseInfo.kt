package com.galvivo.iapv4.lebi

import org.json.JSONObject

/**
 * A Lebi order as the server verified it, read from its JSON (kept as originalJson, which is what a stored
 * transaction holds). Throws on JSON that is no order: one without its trade number.
 */
class LebiStorePurchaseInfo(json: String) {
    val originalJson = json
    private val order = JSONObject(json)
    val tradeNo: String = order.getString("tradeno")
    val uid: String = order.optString("uid")
    val vid: String = order.optString("vid")
    val billItemId: String = order.optString("billItemId")
    val gameName: String = order.optString("gameName")
    val appId: String = order.optString("appId")
    val tradeMoney: String = order.optString("tradeMoney")
    val tradeDate: String = order.optString("tradeDate")
    val itemName: String = order.optString("itemName")
}
