package com.galvivo.iapv4

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.CacheProperty
import com.google.gson.Gson
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Result
import org.json.JSONArray
import org.json.JSONObject

/**
 * Purchase logs the IAP server did not take (no answer, or a result it does not count as handled), kept in
 * a file until they are posted again as they were: before the next purchase logs go out and at each market
 * connect. A log the server then takes leaves the file and sends its revenue event, if it has one.
 */
internal object IAPV4LogSender {
    private const val KEY_LOGS = "iapv4.failed_logs"
    private val property = CacheProperty("hiveiapv4logs.dat")
    private val gson = Gson()

    @Synchronized
    fun offer(url: String, body: String, revenue: AnalyticsImpl.AnalyticsRevenue?) {
        LoggerImpl.w("[HiveIAPLogSender] kept for later: $url")
        save(logs().put(JSONObject().put("url", url).put("body", body).put("revenue", revenue?.let { gson.toJson(it) })))
    }

    /** Posts the kept logs on the calling thread; those still not taken stay. */
    @Synchronized
    fun send() {
        val logs = logs()
        if (logs.length() == 0) return
        val left = JSONArray()
        for (index in 0 until logs.length()) {
            val log = logs.getJSONObject(index)
            val response = Network.sync(Request(log.getString("url"), body = log.getString("body").toByteArray()))
            val result = response.content.takeIf { response.result.code == Result.Code.Success }
                ?.let { runCatching { JSONObject(String(it)).getInt("result") }.getOrNull() } ?: -1
            val revenue = log.optString("revenue").ifEmpty { null }?.let { gson.fromJson(it, AnalyticsImpl.AnalyticsRevenue::class.java) }
            if (!IAPV4Network.sendAnalyticsRevenue(result, revenue)) left.put(log)
        }
        LoggerImpl.i("[HiveIAPLogSender] sent ${logs.length() - left.length()} of ${logs.length()} kept logs")
        save(left)
    }

    private fun logs() = property.getValue(KEY_LOGS)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    private fun save(logs: JSONArray) {
        property.setValue(KEY_LOGS, logs.toString())
        property.writeProperties()
    }
}
