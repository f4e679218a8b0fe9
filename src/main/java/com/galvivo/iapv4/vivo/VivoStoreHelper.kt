package com.galvivo.iapv4.vivo

import com.galvivo.iapv4.isSdkAvailable
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoUnionSDK

/** What VivoStore asks of the vivo union SDK beside its calls. */
internal class VivoStoreHelper {
    /** True when the app carries the SDK. */
    fun checkVivoSDKAvailable() = isSdkAvailable("com.vivo.unionsdk.open.VivoUnionSDK")

    /** The order as vivo's payment takes it, with the server's signature of these fields; price in fen. */
    fun createPayInfo(
        appId: String, cpOrderNumber: String, productName: String, productDesc: String,
        price: String, notifyUrl: String, extInfo: String, signature: String
    ) = VivoPayInfo(appId, cpOrderNumber, productName, productDesc, price, notifyUrl, extInfo, signature)

    /** Tells vivo the order is delivered, so it is no longer reported missed. */
    fun reportOrderComplete(transNo: String, isReOrder: Boolean) = VivoUnionSDK.reportOrderComplete(transNo, isReOrder)
}
