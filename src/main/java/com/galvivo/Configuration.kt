package com.galvivo

import android.content.Context
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger

/**
 * The game-facing view of the SDK settings; each value is kept in hivecore's Configuration or
 * Logger.
 */
object Configuration {
    val context: Context get() = HiveCoreInitializer.initContext

    var useLog: Boolean
        get() = Logger.logEnable
        set(value) { Logger.logEnable = value }

    val appId: String get() = com.prilerex.hivecore.Configuration.appId

    val hiveSDKVersion: String get() = com.prilerex.hivecore.Configuration.sdkVersion
    @JvmName("getHiveSDKVersionFn") fun getHiveSDKVersion() = hiveSDKVersion

    /** Versions of engine plugins built over the SDK; a game without one has none. */
    fun getReferenceSDKVersion(): String = ""
}
