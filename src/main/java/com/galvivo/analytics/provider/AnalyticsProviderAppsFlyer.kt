/*
 * Connects the analytics provider interface to the AppsFlyer SDK, using the AppsFlyer section of
 * the provider configuration. init parses the event mapping into providerEvent, then initializes
 * AppsFlyer with the configured key. sendEvent logs the mapped event with no parameters.
 * sendRevenueEvent always logs a standard purchase event with parameters built from the revenue
 * data. Configuration values are read lazily once and cached.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.prilerex.hivecore.HiveCoreInitializer
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import org.json.JSONArray
import java.util.HashMap

object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.APPSFLYER) {
    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_key = "@key"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    private val key: String by lazy { loadKey() }
    /**
     * Reads the "events" array and falls back to "event" when that array is missing or empty. Any
     * exception thrown while reading gives an empty array.
     */
    private val events:JSONArray by lazy {
        try {
            val jsonObject = providerHiveSection.optJSONObject(type.key)
            var eventsArray = jsonObject?.optJSONArray(KEY_events)
            if ((eventsArray == null || eventsArray.length() == 0)) {
                eventsArray = providerHiveSection.optJSONObject(type.key).optJSONArray(KEY_event)
            }
            eventsArray ?: JSONArray()
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun loadKey(): String {
        val jsonObject = providerHiveSection.optJSONObject(type.key)
        return jsonObject?.optString(KEY_key) ?: ""
    }


    /**
     * The event mapping is parsed before the key check, so it is filled even when a blank key
     * makes init return false.
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        // 이벤트 파싱.
        setProviderEventData()

        if (key.isBlank()) {
            Log.i("HIVE","AppsFlyer key empty ")
            return false
        }

        val context = HiveCoreInitializer.getInitContext()
        // Conversion and attribution callbacks are not used.
        val conversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
            }

            override fun onConversionDataFail(errorMessage: String?) {
            }

            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
            }

            override fun onAttributionFailure(errorMessage: String?) {
            }
        }
        AppsFlyerLib.getInstance().init(key, conversionListener, context.applicationContext)

        // start runs with the recent activity's application, and only when HiveActivity reports
        // that it is initialized. Otherwise it is skipped here.
        if (HiveActivity.isActivityInitialized())
            AppsFlyerLib.getInstance().start(HiveActivity.recentActivity.application)
        AppsFlyerLib.getInstance().logEvent(context,null,null);

        // The version log is wrapped so that any throwable from reading sdkVersion cannot fail
        // init.
        try {
            Log.d("HIVE","[AnalyticsProviderAppsFlyer] init version: ${AppsFlyerLib.getInstance().sdkVersion}")
        } catch (t: Throwable) {
        }

        // The stored FCM registration id, or an empty string when none is stored, is sent as the
        // uninstall token.
        Property.INSTANCE.getValue("push.regid_fcm", "").apply {
            AppsFlyerLib.getInstance().updateServerUninstallToken(context.applicationContext, this)
        }

        return true
    }

    /**
     * The parameter map is always empty, so only the mapped event name reaches AppsFlyer. Unmapped
     * names are dropped, and so are all names when the map is empty.
     */
    override fun sendEvent(eventName: String) {
        if (!isEnable())
            return

        if (providerEvent.isEmpty())
            return

        providerEvent[eventName]?.let {
            val params = HashMap<String, Any>()
            AppsFlyerLib.getInstance().logEvent(HiveCoreInitializer.getInitContext(), it, params)
        }
    }

    /**
     * Ignores eventName and providerEvent, so every call logs AFInAppEventType.PURCHASE. Nullable
     * fields are added only when they are non-null, while price, quantity and revenue are always
     * set. Example: a revenue with a null description and a null title gives params without
     * CONTENT and CONTENT_TYPE.
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (!isEnable())
            return

        val params = HashMap<String, Any>()
        params[AFInAppEventParameterName.PRICE] = analyticsRevenue.getPriceDouble()
        analyticsRevenue.currency?.run { params[AFInAppEventParameterName.CURRENCY] = this }
        params[AFInAppEventParameterName.QUANTITY] = analyticsRevenue.itemCount
        analyticsRevenue.description?.run { params[AFInAppEventParameterName.CONTENT] = this }
        analyticsRevenue.refId?.run { params[AFInAppEventParameterName.RECEIPT_ID] = this }
        analyticsRevenue.pid?.run { params["custsom_product_id"] = this }
        analyticsRevenue.title?.run { params[AFInAppEventParameterName.CONTENT_TYPE] = this }
        params[AFInAppEventParameterName.REVENUE] = analyticsRevenue.revenue

        AppsFlyerLib.getInstance().logEvent(HiveCoreInitializer.getInitContext(),
                AFInAppEventType.PURCHASE, params)
    }

    /**
     * This provider ignores referrer intents.
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
    }

    /**
     * A null or blank userId clears the customer user id by passing null. Otherwise the id is set
     * unchanged.
     */
    override fun setCustomUserId(userId: String?) {
        if (!isEnable())
            return

        if (!userId.isNullOrBlank())
            AppsFlyerLib.getInstance().setCustomerUserId(userId)
        else
            AppsFlyerLib.getInstance().setCustomerUserId(null)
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
