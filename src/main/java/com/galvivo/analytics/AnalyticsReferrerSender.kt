package com.galvivo.analytics

/**
 * The install referrer, once the referrer lookup has found it.
 */
object AnalyticsReferrerSender {
    var referrer: String? = null
}
