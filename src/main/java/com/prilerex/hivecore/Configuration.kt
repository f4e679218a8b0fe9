package com.prilerex.hivecore

/**
 * Process-wide SDK settings. Each value has this one home; the other configuration objects read
 * it from here.
 */
object Configuration {

    enum class ZoneType(val value: String) { SANDBOX("sandbox"), REAL("real") }

    var zone = ZoneType.REAL
    @JvmName("getZoneFn") fun getZone() = zone

    var sdkVersion = ""

    var ageGateU13 = false

    var connectTimeoutSeconds = 15
}
