/*
 * Every helper goes through log, which picks the android.util.Log level from the type; coreLog and
 * the one-argument forms use the HiveCore tag.
 */
package com.prilerex.hivecore

import android.util.Log

/**
 * Core log: debug and info lines are written only while [logEnable] is on; warnings and errors
 * always.
 */
object Logger {
    private const val TAG = "HiveCore"

    /**
     * Off by default, so debug and info output stays silent until this is set.
     */
    var logEnable = false

    enum class LogType { Debug, Info, Warning, Error }

    /**
     * Defaults to debug, so it is dropped while logEnable is off.
     */
    fun coreLog(msg: String, type: LogType = LogType.Debug) = log(type, TAG, msg)

    fun d(msg: String) = log(LogType.Debug, TAG, msg)
    fun d(tag: String, msg: String) = log(LogType.Debug, tag, msg)
    fun i(msg: String) = log(LogType.Info, TAG, msg)
    fun w(msg: String) = log(LogType.Warning, TAG, msg)
    fun w(tag: String, msg: String) = log(LogType.Warning, tag, msg)
    fun e(msg: String) = log(LogType.Error, TAG, msg)

    private fun log(type: LogType, tag: String, msg: String) {
        when (type) {
            LogType.Debug -> if (logEnable) Log.d(tag, msg)
            LogType.Info -> if (logEnable) Log.i(tag, msg)
            LogType.Warning -> Log.w(tag, msg)
            LogType.Error -> Log.e(tag, msg)
        }
    }
}
