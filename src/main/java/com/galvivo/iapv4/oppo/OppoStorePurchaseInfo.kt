package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.optStringOrNull
import org.json.JSONObject

/**
 * An OPPO purchase as OppoStore records it in its Transaction: the order id, the Hive account, the product and
 * the OPPO ssoid. A record that is no JSON, or has no order id, throws JSONException.
 */
class OppoStorePurchaseInfo(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val orderId: String = json.getString(HiveKeys.KEY_orderId.value)
    val uid = json.optStringOrNull(HiveKeys.KEY_uid.value)
    val vid = json.optStringOrNull(HiveKeys.KEY_vid.value)
    val productId = json.optStringOrNull(HiveKeys.KEY_productId.value)
    val oppoUid = json.optStringOrNull(HiveKeys.KEY_oppoUid.value)
}
