package com.galvivo.analytics

/**
 * The install referrer, once the referrer lookup has found it. Each referrer set is handed on to the running
 * analytics providers; those that start later get it at their start.
 */
object AnalyticsReferrerSender {
    var referrer: String? = null
        set(value) {
            field = value
            value?.let { AnalyticsImpl.sendReferrer(it) }
        }
}
