package com.galvivo.analytics.logger

import android.util.Log
import com.galvivo.Configuration

/**
 * The SDK's log. Debug and info lines are written only while Configuration.useLog is on;
 * warnings and errors always. Each …L line (with payloads) has a …R twin without them: the L line
 * is written while useLog is on, the R line while it is off.
 */
object LoggerImpl {
    private const val TAG = "Hive"

    fun d(msg: String) = d(null, msg)
    fun d(tag: String?, msg: String) { if (Configuration.useLog) Log.d(tag ?: TAG, msg) }
    fun i(msg: String) = i(null, msg)
    fun i(tag: String?, msg: String) { if (Configuration.useLog) Log.i(tag ?: TAG, msg) }
    fun w(msg: String) = w(null, msg)
    fun w(tag: String?, msg: String) { Log.w(tag ?: TAG, msg) }
    fun e(msg: String) = e(null, msg)
    fun e(tag: String?, msg: String) { Log.e(tag ?: TAG, msg) }

    fun dL(msg: String) = dL(null, msg)
    fun dL(tag: String?, msg: String) = d(tag, msg)
    fun iL(msg: String) = iL(null, msg)
    fun iL(tag: String?, msg: String) = i(tag, msg)
    fun wL(msg: String) { if (Configuration.useLog) w(msg) }

    fun dR(msg: String) { if (!Configuration.useLog) Log.d(TAG, msg) }
    fun iR(msg: String) { if (!Configuration.useLog) Log.i(TAG, msg) }
    fun wR(msg: String) { if (!Configuration.useLog) w(msg) }

    fun apiCalledLog(tag: String, msg: String) = i(tag, "[API Called] $msg")
    fun apiReturnLog(tag: String, msg: String) = i(tag, "[API Return] $msg")
    fun apiCallbackLog(tag: String, apiName: String, msg: String) = i(tag, "[API Callback] $apiName $msg")

    /**
     * The name of the method depth frames above the caller; 0 is the caller itself.
     */
    fun getCallMethodName(depth: Int): String =
        Thread.currentThread().stackTrace.getOrNull(depth + 3)?.methodName ?: ""
}
