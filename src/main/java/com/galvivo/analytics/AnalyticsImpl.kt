package com.galvivo.analytics

import android.content.Intent
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.analytics.provider.AnalyticsProviderAdjust
import com.galvivo.analytics.provider.AnalyticsProviderAppsFlyer
import com.galvivo.analytics.provider.AnalyticsProviderFirebase
import com.galvivo.analytics.provider.AnalyticsProviderSingular
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Drives the analytics providers. After SDK setup, it starts the providers named in the providers config, then
 * hands events, revenue, the signed-in user id, under-13 mode, resume and pause and the install referrer to those
 * whose init succeeded. Events go by their Hive name; each provider sends only the names its config maps.
 */
object AnalyticsImpl {
    /** Hive event name of a purchase's revenue. */
    private const val REVENUE_EVENT = "purchase"

    private val providers = CopyOnWriteArrayList<AnalyticsProviderAdapter>()
    private val enabled get() = providers.filter { it.isEnable() }

    /** Funnel events sent before setup handed over the providers config; the providers get them when they start. */
    private val earlyFunnels = CopyOnWriteArraySet<String>()

    /** Steps of a user's way into the game, sent as the Hive events "sdk_begin", ... */
    enum class FunnelsTrack { SDK_BEGIN }

    data class AnalyticsRevenue(
        val priceDouble: Double,
        val currency: String?,
        val refId: String?,
        val pid: String?,
        val title: String?,
        val description: String?,
        val itemCount: Int,
        val revenue: Double
    ) {
        @JvmName("getPriceDoubleFn") fun getPriceDouble() = priceDouble
    }

    /**
     * Inits each provider named in the providers config that is not running yet, with the device id and the
     * analytics id; an init that throws has failed. Those that start get under-13 mode, the install referrer and
     * the funnel events sent before.
     */
    internal fun setup() {
        val config = HiveLifecycle.hiveConfigProviders ?: return
        val started = AnalyticsProviderType.entries.filter { config.has(it.key) }.map {
            when (it) {
                AnalyticsProviderType.ADJUST -> AnalyticsProviderAdjust
                AnalyticsProviderType.APPSFLYER -> AnalyticsProviderAppsFlyer
                AnalyticsProviderType.FIREBASE -> AnalyticsProviderFirebase
                AnalyticsProviderType.SINGULAR -> AnalyticsProviderSingular
            }
        }.filter { !it.isEnable() }.onEach {
            if (it !in providers) providers += it
            it.isEnable = runCatching {
                it.init(HiveLifecycle.account.did.orEmpty(), Configuration.analyticsId)
            }.getOrDefault(false)
        }.filter { it.isEnable() }
        if (Configuration.ageGateU13) started.forEach { it.trackUnder13() }
        AnalyticsReferrerSender.referrer?.let { sendReferrer(it, started) }
        earlyFunnels.forEach { eventName -> started.forEach { it.sendEvent(eventName) } }
        earlyFunnels.clear()
    }

    fun sendEvent(eventName: String) = enabled.forEach { it.sendEvent(eventName) }

    fun sendRevenueEvent(analyticsRevenue: AnalyticsRevenue) =
        enabled.forEach { it.sendRevenueEvent(REVENUE_EVENT, analyticsRevenue) }

    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) {
        val eventName = track.name.lowercase()
        if (HiveLifecycle.hiveConfigProviders == null) earlyFunnels += eventName else sendEvent(eventName)
    }

    /** The button the user chose on the review popup, as the Hive event "review_click_<button>". */
    fun sendReviewClick(userSelected: String) = sendEvent("review_click_$userSelected")

    /** The signed-in user's id, or null after sign-out. */
    internal fun setCustomUserId(userId: String?) = enabled.forEach { it.setCustomUserId(userId) }

    internal fun onResume() = enabled.forEach { it.onResume() }

    internal fun onPause() = enabled.forEach { it.onPause() }

    /** Hands the referrer to the providers as the store's install-referrer broadcast. */
    internal fun sendReferrer(referrer: String, to: List<AnalyticsProviderAdapter> = enabled) {
        val intent = Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer)
        to.forEach { it.onReferrerReceive(HiveCoreInitializer.initContext, intent) }
    }
}
