/*
 * Connects the analytics provider interface to the Adjust SDK, using the Adjust section of the
 * provider configuration. The app token, secret values and event list are read lazily from that
 * section the first time they are used, then cached. init must run first: it fills providerEvent
 * with name-to-token pairs, checks the key, then configures and starts Adjust. After that,
 * sendEvent and sendRevenueEvent look up the Adjust token for a Hive event name and track it, and
 * do nothing when the name has no token.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.galvivo.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import org.json.JSONArray

object AnalyticsProviderAdjust : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST) {

    /**
     * Callback parameter names that sendRevenueEvent attaches to every revenue event.
     */
    object EventKeys {
        // Price
        const val price = "price"

        const val currency = "currency"

        const val orderId = "order_id"

        const val pid = "pid"
        const val title = "title"
        const val serverId = "server_id"
        const val revenue = "revenue"
        const val quantity = "quantity"
    }

    private const val KEY_info1 = "@info1"
    private const val KEY_info2 = "@info2"
    private const val KEY_info3 = "@info3"
    private const val KEY_info4 = "@info4"
    private const val KEY_secretId = "@secretId"
    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_key = "@key"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    /**
     * Each lazy value is computed once on first access and then reused, so later configuration
     * changes are not seen. A missing section or field gives an empty string.
     */
    private val key: String by lazy { loadKey() }
    private val secretId: String by lazy { loadSecretId() }
    private val info1: String by lazy { loadInfo1() }
    private val info2: String by lazy { loadInfo2() }
    private val info3: String by lazy { loadInfo3() }
    private val info4: String by lazy { loadInfo4() }
    private val events: JSONArray by lazy { loadEvents() }

    private fun loadKey(): String {
        val adjustJson = providerHiveSection.optJSONObject(type.key)
        return adjustJson?.optString(KEY_key) ?: ""
    }

    private fun loadSecretId(): String {
        val adjustJson = providerHiveSection.optJSONObject(type.key)
        return adjustJson?.optString(KEY_secretId) ?: ""
    }

    private fun loadInfo1(): String {
        val adjustJson = providerHiveSection.optJSONObject(type.key)
        return adjustJson?.optString(KEY_info1) ?: ""
    }

    private fun loadInfo2(): String {
        val adjustJson = providerHiveSection.optJSONObject(type.key)
        return adjustJson?.optString(KEY_info2) ?: ""
    }

    private fun loadInfo3(): String {
        val adjustJson = providerHiveSection.optJSONObject(type.key)
        return adjustJson?.optString(KEY_info3) ?: ""
    }

    private fun loadInfo4(): String {
        val adjustJson = providerHiveSection.optJSONObject(type.key)
        return adjustJson?.optString(KEY_info4) ?: ""
    }

    /**
     * Reads the "events" array and falls back to "event" when that array is missing or empty. Any
     * exception thrown while reading gives an empty array instead of a failure.
     */
    private fun loadEvents(): JSONArray {
        return try {
            val adjustJson = providerHiveSection.optJSONObject(type.key)
            var eventsArray = adjustJson?.optJSONArray(KEY_events)
            if ((eventsArray == null || eventsArray.length() == 0)) {
                eventsArray = providerHiveSection.optJSONObject(type.key).optJSONArray(KEY_event)

            }
            eventsArray ?: JSONArray()
        } catch (e: Exception) {
            JSONArray()
        }
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable())
            return

        if (providerEvent.isEmpty())
            return

        providerEvent[eventName]?.let {
            val event = AdjustEvent(it)
            Adjust.trackEvent(event)
        }
    }

    /**
     * There is no check for an empty map here, but the lookup still skips unmapped names. The
     * Adjust revenue and order id come from the price and refId. The same purchase details are
     * repeated as string callback parameters, along with the configured server id.
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (!isEnable())
            return

        providerEvent[eventName]?.let {
            val adjustEvent = AdjustEvent(it)
            adjustEvent.setRevenue(analyticsRevenue.getPriceDouble(), analyticsRevenue.currency)
            adjustEvent.setOrderId(analyticsRevenue.refId)
            adjustEvent.addCallbackParameter(EventKeys.price, analyticsRevenue.getPriceDouble().toString())
            adjustEvent.addCallbackParameter(EventKeys.currency, analyticsRevenue.currency)
            adjustEvent.addCallbackParameter(EventKeys.orderId, analyticsRevenue.refId)
            adjustEvent.addCallbackParameter(EventKeys.pid, analyticsRevenue.pid)
            adjustEvent.addCallbackParameter(EventKeys.title, analyticsRevenue.title)
            adjustEvent.addCallbackParameter(EventKeys.serverId, Configuration.serverId)
            adjustEvent.addCallbackParameter(EventKeys.quantity, analyticsRevenue.itemCount.toString())
            adjustEvent.addCallbackParameter(EventKeys.revenue, analyticsRevenue.revenue.toString())
            Adjust.trackEvent(adjustEvent)
        }
    }

    /**
     * Each referrer intent goes to a new Adjust receiver, and this path does not check isEnable.
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
        val referrerReceiver = AdjustReferrerReceiver()
        referrerReceiver.onReceive(context, intent)
    }

    /**
     * The event mapping is parsed before the key check, so providerEvent is filled even when a
     * blank key makes init return false. Returns true only after Adjust has been started.
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        //  이벤트 파싱.
        setProviderEventData()

        if (key.isBlank()) {
            Log.e("HIVE","Adjust key empty ")
            return false
        }

        val context = HiveCoreInitializer.getInitContext()
        // Only the REAL zone uses the production environment. Every other zone reports to the
        // sandbox.
        val environment = when (Configuration.getZone()) {
            Configuration.ZoneType.REAL -> AdjustConfig.ENVIRONMENT_PRODUCTION
            else -> AdjustConfig.ENVIRONMENT_SANDBOX
        }

        val adjustConfig = AdjustConfig(context, key, environment)

        // Session callback parameters are added before Adjust.onCreate. A null or blank did is
        // skipped.
        if (!did.isNullOrBlank())
            Adjust.addSessionCallbackParameter("did", did)


        // All five values must be non-blank and must parse as Long. If one fails, for example
        // "12a", the NumberFormatException is caught, a warning is logged and Adjust starts
        // without an app secret.
        if (secretId.isNotBlank() && info1.isNotBlank() && info2.isNotBlank() && info3.isNotBlank() && info4.isNotBlank()) {
            try {
                adjustConfig.setAppSecret(secretId.toLong(), info1.toLong(), info2.toLong(), info3.toLong(), info4.toLong())
                Logger.d("<Adjust> setAppSecret value set")
            } catch (t: Throwable) {
                Logger.w("<Adjust> setAppSecret failed.\nThrowable : ${t.message}")
            }
        } else {
            Logger.d("<Adjust> more than one of setAppSecret value is empty.")
        }

        Adjust.onCreate(adjustConfig)

        // The stored FCM registration id is passed to Adjust after start, or an empty string when
        // none is stored.
        val regId = Property.INSTANCE.getValue("push.regid_fcm", "")
        Adjust.setPushToken(regId, context)
        return true
    }

    override fun onResume() {
        if (!isEnable())
            return
        Adjust.onResume()
    }

    override fun onPause() {
        if (!isEnable())
            return
        Adjust.onPause()
    }

    /**
     * A non-empty userId is attached as session parameter "vid". Null or empty removes it, which
     * clears an id set earlier.
     */
    override fun setCustomUserId(userId: String?) {
        if (!isEnable())
            return

        if (!TextUtils.isEmpty(userId))
            Adjust.addSessionCallbackParameter("vid", userId)
        else
            Adjust.removeSessionCallbackParameter("vid")
    }

    private fun setProviderEventData() {
        val length = events.length()
        if (length > 0) {
            for (i in 0 until length) {
                val eventJson = events.optJSONObject(i)
                if (eventJson != null) {
                    try {
                        val eventName = eventJson.getString(KEY_name)
                        val eventToken = eventJson.getString(KEY_value)
                        if (eventName.isNotBlank() && eventToken.isNotBlank())
                            providerEvent[eventName] = eventToken
                    } catch (e: Exception) {
                    }
                }
            }

        }
    }
}
