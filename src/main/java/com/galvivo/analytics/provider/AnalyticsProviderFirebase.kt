/*
 * Forwards analytics events to Firebase Analytics, translating internal event names into Firebase
 * event names read from a property source. init first fills the provider's event map from the
 * lazily built events array, then obtains the FirebaseAnalytics instance and enables collection.
 * The send and user methods go through that instance, so they depend on init having assigned it.
 * Names without a mapping are dropped silently, and revenue events carry a Bundle of string
 * parameters keyed by EventKeys.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.google.firebase.analytics.FirebaseAnalytics
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

import org.json.JSONArray
import org.json.JSONObject

internal object AnalyticsProviderFirebase : AnalyticsProviderAdapter(
    AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE
) {
    // Firebase Event key
    object EventKeys {
        /**
         * Parameter names for the revenue event Bundle; every value is stored as a string, numbers
         * included.
         */
        const val serverId = "server_id"
        const val title = "title"
        const val revenue = "revenue"
        const val currency = "currency"
        const val quantity = "quantity"
        const val price = "price"
        const val orderId = "order_id"
        const val pid = "pid"
    }

    private const val KEY_events = "events"
    private val events: JSONArray by lazy { initEvents() }
    /**
     * Assigned only in init; reaching this field before a successful init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    @Suppress("RemoveRedundantQualifierName")
    override fun init(did: String, analyticsId: String): Boolean {
        // Runs before the Firebase instance is obtained, so the event map is filled even when
        // getInstance fails and init returns false.
        setProviderEventData()
        // runCatching turns any exception from getInstance or the enable call into a warning log
        // and a false return.
        return kotlin.runCatching {
            firebaseAnalytics = FirebaseAnalytics.getInstance(HiveCoreInitializer.initContext)
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            LoggerImpl.d("[Analytics Firebase] AnalyticsProviderFirebase init success.")
        }.onFailure { LoggerImpl.w("[Analytics Firebase] init failed: $it") }.isSuccess
    }

    override fun sendEvent(eventName: String) {
        if (isEnable().not()) return
        if (getProviderEvent().isEmpty()) return
        // The mapped name has surrounding whitespace trimmed before logging, and the event is sent
        // with no parameters.
        getProviderEvent()[eventName]?.let {
            firebaseAnalytics.logEvent(it.trim(), null)
        }
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable().not()) return
        // There is no empty-map check here, but a missing mapping still yields null and nothing is
        // sent.
        getProviderEvent()[eventName]?.let {
            firebaseAnalytics.logEvent(it.trim(), Bundle().apply {
                // Numbers go through toString, so a priceDouble of 4.99 becomes "4.99". Null
                // strings become "", so every key is always present.
                putString(EventKeys.price, analyticsRevenue.priceDouble.toString())
                putString(EventKeys.currency, analyticsRevenue.currency ?: "")
                putString(EventKeys.orderId, analyticsRevenue.refId ?: "")
                putString(EventKeys.pid, analyticsRevenue.pid ?: "")
                putString(EventKeys.title, analyticsRevenue.title ?: "")
                putString(EventKeys.serverId, Configuration.serverId)
                putString(EventKeys.quantity, analyticsRevenue.itemCount.toString())
                putString(EventKeys.revenue, analyticsRevenue.revenue.toString())
            })
        }
    }

    override fun trackUnder13() {
        // The super call runs before the isEnable guard, so the adapter's own handling happens
        // even when this provider is disabled.
        super.trackUnder13()
        if (isEnable().not()) return
        // Turns off the collection that init switched on.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    override fun setCustomUserId(userId: String?) {
        super.setCustomUserId(userId)
        if (isEnable().not()) return
        // A null userId is passed through to Firebase unchanged.
        firebaseAnalytics.setUserId(userId)
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
    }

    /**
     * Parses the "events" property into HiveEvent entries and flattens each entry's Event list
     * into one array. For example, entries holding 2 and 1 events give 3 objects.
     */
    private fun initEvents() = JSONArray(
        Json.parse<HiveEvent>(
            Property.INSTANCE.getValueFromEvent(KEY_events, ""), HiveEvent::class.java
        ).mapNotNull {
            it.Event.map {
                JSONObject().put(KEY_name, it.Name).put(KEY_value, it.Value)
            }
        }.flatten()
    )

    private fun setProviderEventData() {
        events.apply {
            // Elements that are not objects, or that lack either key, are skipped through
            // optJSONObject and runCatching.
            if (length() > 0) for (i in 0..(length().minus(1))) {
                (optJSONObject(i)?.runCatching {
                    getString(KEY_name) to getString(KEY_value)
                }?.getOrNull())?.let { (name, value) ->
                    if (name.isBlank() || value.isBlank()) return@let
                    // Blank names or values were skipped just above, and a later entry with the
                    // same name overwrites an earlier one.
                    getProviderEvent()[name] = value
                }
            }
        }
    }
}
