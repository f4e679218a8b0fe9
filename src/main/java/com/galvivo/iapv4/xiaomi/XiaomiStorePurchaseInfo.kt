package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.optStringOrNull
import org.json.JSONObject

/**
 * A Xiaomi purchase as XiaomiStore records it in its Transaction: the game's order id, the Hive account, the
 * product and the Mi account. A record that is no JSON, or has no order id, throws JSONException.
 */
class XiaomiStorePurchaseInfo(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val cpOrderId: String = json.getString(HiveKeys.KEY_cpOrderId.value)
    val uid = json.optStringOrNull(HiveKeys.KEY_uid.value)
    val vid = json.optStringOrNull(HiveKeys.KEY_vid.value)
    val productCode = json.optStringOrNull(HiveKeys.KEY_productCode.value)
    val xiaomiUid = json.optStringOrNull(HiveKeys.KEY_xiaomiUid.value)
}
