package com.galvivo.iapv4.oppo

/** What OppoStore asks of the OPPO game centre SDK beside its calls. */
internal class OppoStoreHelper {
    /** True when the app carries the SDK. */
    fun checkOppoSDKAvailable() = runCatching { Class.forName("com.nearme.game.sdk.GameCenterSDK") }.isSuccess
}
