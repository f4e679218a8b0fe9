package com.galvivo.iapv4.facebook

import org.json.JSONObject

/** A cloud game purchase, with the JSON it came in. */
class FBCloudGamePurchase internal constructor(json: JSONObject) {
    val jsonString: String = json.toString()
    val paymentID: String = json.optString("paymentID")
    val productID: String = json.optString("productID")
    val purchaseToken: String = json.optString("purchaseToken")
}
