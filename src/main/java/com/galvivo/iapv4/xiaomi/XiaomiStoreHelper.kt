package com.galvivo.iapv4.xiaomi

import com.galvivo.iapv4.isSdkAvailable
import com.xiaomi.gamecenter.sdk.MiBuyInfo
import com.xiaomi.gamecenter.sdk.MiCommplatform
import java.util.UUID

/** What XiaomiStore asks of the Xiaomi game centre SDK beside its calls. */
internal class XiaomiStoreHelper {
    /** True when the app carries the SDK. */
    fun checkXiaomiSDKAvailable() = isSdkAvailable("com.xiaomi.gamecenter.sdk.MiCommplatform")

    /** A Mi account is signed in on the device. */
    fun checkMiLogin() = !getXiaomiUid().isNullOrEmpty()

    /** A new order of count of the product, under an order id of its own. */
    fun createMiBuyInfo(pid: String, count: Int) = MiBuyInfo().apply {
        cpOrderId = UUID.randomUUID().toString()
        productCode = pid
        this.count = count
    }

    fun getXiaomiUid(): String? = MiCommplatform.signedInUid
}
