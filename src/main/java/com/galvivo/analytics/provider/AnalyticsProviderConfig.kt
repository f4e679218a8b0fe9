package com.galvivo.analytics.provider

import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hiveprotocol.objects
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a provider reads from its own section of the providers config. hive_config.xml gives every section in one
 * form: its keys as attributes ("@key", "@id", ...) and each event as an <event name="..." value="..."/> child.
 * Kotlin, so that the providers can call getValueFromEvent on Property as an extension; AnalyticsProviderAdapter
 * implements it.
 */
interface AnalyticsProviderConfig {
    val type: AnalyticsProviderAdapter.AnalyticsProviderType

    /** This provider's section, its events always an "event" array (the XML gives a lone <event> as an object). */
    private val section: JSONObject
        get() = ConfigurationImpl.getProviderFromHiveConfig(type.key).let { section ->
            val events = section.optJSONArray("event") ?: JSONArray().apply { section.optJSONObject("event")?.let { put(it) } }
            JSONObject(section.toString()).put("event", events)
        }

    /** The providers config as Adjust and AppsFlyer read it: this provider's section under its key. */
    val providerHiveSection: JSONObject get() = JSONObject().put(type.key, section)

    /**
     * A value of this provider's section as the JSON text that Firebase and Singular read with Json.parse:
     * "events" as a HiveEvent of the section's events, an attribute ("@id", "@key") as a Caller of its value;
     * defValue when the section has no such attribute.
     */
    fun Property.getValueFromEvent(name: String, defValue: String): String = section.let { section ->
        when {
            name == "events" -> JSONArray().put(JSONObject().put("Event", JSONArray(section.getJSONArray("event").objects().map {
                JSONObject().put("Name", it.optString("@name")).put("Value", it.optString("@value"))
            }))).toString()
            section.has(name) -> JSONArray().put(JSONObject().put("Info", JSONObject().put("Value", section.getString(name)))).toString()
            else -> defValue
        }
    }
}
