package com.galvivo.iapv4.oppo

import com.galvivo.iapv4.isSdkAvailable

/** What OppoStore asks of the OPPO game centre SDK beside its calls. */
internal class OppoStoreHelper {
    /** True when the app carries the SDK. */
    fun checkOppoSDKAvailable() = isSdkAvailable("com.nearme.game.sdk.GameCenterSDK")
}
