package com.prilerex.hiveprotocol

import android.content.pm.PackageManager
import com.prilerex.hivecore.HiveCoreInitializer

/**
 * Every URL of the game's servers, built on one base: the "com.galvivo.server" meta-data of the
 * app's manifest, unless [server] is set.
 */
object UrlManager {
    private var serverSetting: String? = null
    var server: String
        get() = serverSetting ?: HiveCoreInitializer.initContext.let { context ->
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("com.galvivo.server")
        }.orEmpty()
        set(value) { serverSetting = value }

    /** Where the OPPO and vivo payment servers tell the IAP server of a paid order. */
    object ChinaMarketCallbackUrl {
        val oppo get() = "$server/iapv4/notify/oppo"
        val vivo get() = "$server/iapv4/notify/vivo"
    }
}
