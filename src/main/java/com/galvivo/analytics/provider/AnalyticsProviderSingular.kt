/*
 * Forwards analytics events to the Singular SDK. init fills the provider's event map from the
 * "events" property, then reads the app ID and key from the "@id" and "@key" properties. It
 * initialises the SDK only when both are non-blank, and then also registers the stored FCM push
 * token. Plain events are sent by their mapped name, while revenue goes out as a fixed "__iap__"
 * event with product fields plus a SHA-1 hash of concatenated identifiers. Referrer broadcasts are
 * handed straight to Singular's install receiver.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.SingularInstallReceiver

import org.json.JSONArray
import org.json.JSONObject

internal object AnalyticsProviderSingular : AnalyticsProviderAdapter(
    AnalyticsProviderAdapter.AnalyticsProviderType.SINGULAR
) {
    private const val KEY_event = "event"
    private const val KEY_events = "events"

    private const val KEY_id = "@id"
    private const val KEY_key = "@key"

    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    private val events: JSONArray by lazy { initEvents() }
    /**
     * Read lazily in init. If the property yields no value, getString(0) throws JSONException, and
     * nothing in init catches it.
     */
    private val ID: String by lazy { initID() }
    private val KEY: String by lazy { initKEY() }

    override fun init(did: String, analyticsId: String): Boolean {
        // The map is filled before the credential check, so it is populated even when init returns
        // false.
        setProviderEventData()
        // Missing credentials make init report failure without calling the SDK.
        if (ID.isBlank() || KEY.isBlank()) return false
        val singularConfig = SingularConfig(ID, KEY)
        // SDK logging follows the core logger switch.
        singularConfig.enableLogging = Logger.logEnable
        Singular.init(HiveCoreInitializer.initContext, singularConfig)
        // Registers the saved FCM token, or an empty string if none was stored.
        Singular.setFCMDeviceToken(Property.INSTANCE.getValue("push.regid_fcm", ""))
        return true
    }

    override fun sendEvent(eventName: String) {
        if (isEnable().not()) return
        if (getProviderEvent().isEmpty()) return
        // Unknown names are dropped, and the mapped value is passed without trimming.
        getProviderEvent()[eventName]?.let { Singular.event(it) }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // Has no isEnable check, so the intent is forwarded even when this provider is disabled.
        SingularInstallReceiver().onReceive(context, intent)
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable().not()) return
        // Inside this block, vid comes from the account. The inner with makes the formatted string
        // the receiver, so this then refers to that string.
        with(HiveLifecycle.account) {
            // Six parts are joined with no separator; null order, product and vid become "". For
            // example, server "s1", order "o9", product "p2", vid "v3" and analytics id "a4" give
            // "googles1o9p2v3a4".
            with(String.format(
                "%s%s%s%s%s%s",
                "google",
                Configuration.serverId,
                analyticsRevenue.refId.orEmpty(),
                analyticsRevenue.pid.orEmpty(),
                this.vid.orEmpty(),
                Configuration.analyticsId
            )) {
                // After the event name, the arguments alternate key and value. "hashsha1" carries
                // the SHA-1 of the concatenated string, because this.toByteArray() is called on
                // the inner with receiver.
                Singular.event(
                    "__iap__",
                    "pcc",
                    analyticsRevenue.currency,
                    "r",
                    analyticsRevenue.revenue,
                    "pk",
                    analyticsRevenue.refId.orEmpty(),
                    "pn",
                    analyticsRevenue.title,
                    "pc",
                    "Inapp_Item",
                    "pq",
                    analyticsRevenue.itemCount,
                    "pp",
                    analyticsRevenue.priceDouble,
                    "market",
                    "google",
                    "server",
                    Configuration.serverId,
                    "psku",
                    analyticsRevenue.pid.orEmpty(),
                    "pvid",
                    vid.orEmpty(),
                    "haid",
                    Configuration.analyticsId,
                    "hashsha1",
                    Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.SHA1, this.toByteArray())
                )
            }
        }
    }

    /**
     * Unlike the Firebase provider, this does not call super, so the adapter's base handling is
     * not run.
     */
    override fun trackUnder13() {
        if (isEnable().not()) return
        Singular.trackingUnder13()
    }

    override fun setCustomUserId(userId: String?) {
        if (isEnable().not()) return
        // A null or blank ID clears the custom user ID instead of setting an empty one.
        if (userId.isNullOrBlank()) {
            Singular.unsetCustomUserId()
        } else {
            Singular.setCustomUserId(userId)
        }
    }

    /**
     * Collects Info.Value from each parsed Caller and takes the first. Callers with no Info or no
     * value are dropped, and an empty result makes getString(0) throw JSONException.
     */
    private fun initID() = JSONArray(
        Json.parse<Caller>(Property.INSTANCE.getValueFromEvent(KEY_id, ""), Caller::class.java)
            .mapNotNull { it.Info?.Value }

    ).getString(0)

    private fun initKEY() = JSONArray(
        Json.parse<Caller>(Property.INSTANCE.getValueFromEvent(KEY_key, ""), Caller::class.java)
            .mapNotNull { it.Info?.Value }
    ).getString(0)

    /**
     * Flattens the Event lists of all parsed HiveEvent entries into one array of name/value
     * objects.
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

    /**
     * Copies each non-blank name/value pair into the provider map. Malformed elements are skipped,
     * and a duplicate name keeps the last value.
     */
    private fun setProviderEventData() {
        events.apply {
            if (length() > 0) for (i in 0..(length().minus(1))) {
                (optJSONObject(i)?.runCatching {
                    getString(KEY_name) to getString(KEY_value)
                }?.getOrNull())?.let { (name, value) ->
                    if (name.isBlank() || value.isBlank()) return@let
                    getProviderEvent()[name] = value
                }
            }
        }
    }
}
