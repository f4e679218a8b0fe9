package com.galvivo.iapv4.lebi

import android.content.Context
import com.galvivo.base.isInstalled

/**
 * WeChat Pay settings of the Lebi store, set by the game through IAPV4.
 */
object LebiOnWXPay {
    var wechatAppId: String = ""
    var wechatPaymentKey: String = ""

    /** The charge page offers WeChat Pay only when the WeChat app is on the device. */
    fun isWechatAppInstalled(context: Context): Boolean = context.isInstalled("com.tencent.mm")
}
