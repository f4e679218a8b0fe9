package com.galvivo.iapv4.lebi

import android.content.Context
import android.content.pm.PackageManager

/**
 * WeChat Pay settings of the Lebi store, set by the game through IAPV4.
 */
object LebiOnWXPay {
    var wechatAppId: String = ""
    var wechatPaymentKey: String = ""

    /** The charge page offers WeChat Pay only when the WeChat app is on the device. */
    fun isWechatAppInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.tencent.mm", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
