package com.galvivo.iapv4.lebi

/**
 * WeChat Pay settings of the Lebi store, set by the game through IAPV4.
 */
object LebiOnWXPay {
    var wechatAppId: String = ""
    var wechatPaymentKey: String = ""
}
