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

    /** The Hive social web pages: login (by Hive account, or by Play Games player), logout; redirects are relative to server. */
    object SocialWeb {
        val server get() = "${UrlManager.server}/social/web"
        val login get() = "$server/login"
        val loginByPGS get() = "$server/login/pgs"
        val logout get() = "$server/logout"
    }

    object CustomerCenter {
        val inquiry get() = "$server/customer/inquiry"
    }

    object Chatbot {
        val chat get() = "$server/customer/chatbot"
    }

    object CommunityWeb {
        fun getView(): String? = "$server/community"
    }

    /** Where the OPPO and vivo payment servers tell the IAP server of a paid order. */
    object ChinaMarketCallbackUrl {
        val oppo get() = "$server/iapv4/notify/oppo"
        val vivo get() = "$server/iapv4/notify/vivo"
    }
}
