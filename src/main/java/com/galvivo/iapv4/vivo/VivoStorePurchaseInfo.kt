package com.galvivo.iapv4.vivo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.optStringOrNull
import org.json.JSONObject

/**
 * A vivo purchase as VivoStore records it in its Transaction: vivo's and the game's order numbers, the Hive
 * account (absent on a reorder), the product, its price in fen, and whether it came back as a missed order.
 * A record that is no JSON, or has no transNo, throws JSONException.
 */
class VivoStorePurchaseInfo(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val transNo: String = json.getString(HiveKeys.KEY_transNo.value)
    val uid = json.optStringOrNull(HiveKeys.KEY_uid.value)
    val vid = json.optStringOrNull(HiveKeys.KEY_vid.value)
    val productId = json.optStringOrNull(HiveKeys.KEY_productId.value)
    val cpOrderNumber: String = json.optString(HiveKeys.KEY_cpOrderNumber.value)
    val productPrice: String = json.optString(HiveKeys.KEY_productPrice.value)
    val isReOrder = json.optBoolean(HiveKeys.KEY_is_reorder.value)
}
