package com.galvivo.analytics.provider

import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl

/**
 * What a provider reads from its own section of the providers config. Kotlin, so that the providers can call
 * getValueFromEvent on Property as an extension; AnalyticsProviderAdapter implements it.
 */
interface AnalyticsProviderConfig {
    val type: AnalyticsProviderAdapter.AnalyticsProviderType

    /** The JSON text under name in this provider's section, or defValue when there is none. */
    fun Property.getValueFromEvent(name: String, defValue: String): String =
        ConfigurationImpl.getProviderFromHiveConfig(type.key).opt(name)?.toString() ?: defValue
}
