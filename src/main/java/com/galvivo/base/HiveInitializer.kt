/*
 * Runs at app startup through androidx.startup, after HiveCoreInitializer. It sets the SDK
 * version, hooks HiveSdkLifecycle into both the activity and SDK lifecycle callbacks, and starts
 * an install-referrer lookup in the background when no referrer is stored yet.
 * A stored referrer goes to analytics. The advertising id is looked up in the background at every start.
 */
package com.galvivo.base

import android.content.Context
import android.util.Log

import androidx.startup.Initializer
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.standalone.HiveLifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HiveInitializer : Initializer<HiveInitializer> {

    private val TAG = HiveInitializer::class.java.simpleName

    override fun create(context: Context): HiveInitializer {

        Configuration.sdkVersion = "4.16.4.0"

        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)

        Log.i(TAG, "$TAG  initialization successful")

        // A null or blank value means there is no referrer yet. The lookup then runs on
        // Dispatchers.Default, so create() returns without waiting for it.
        val referrerInStore = Property.INSTANCE.getValue("auth.referrer")
        if (referrerInStore.isNullOrBlank()) {
            Log.d(TAG, "No referrer yet. Call playServiceReferrerStart()");
            CoroutineScope(Dispatchers.Default).launch {
                startReferrer(context, this@HiveInitializer)
            }
        } else {
            Log.d(TAG, "Already have referrer.");
            AnalyticsReferrerSender.referrer = referrerInStore
        }

        // The advertising id and the user's ad-tracking choice, from Play services off the main thread; without
        // Play services both stay unknown.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }
                .onSuccess { Android.updateAdvertisingId(it.id, it.isLimitAdTrackingEnabled) }
                .onFailure { Log.d(TAG, "No advertising id: $it") }
        }

        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java)
    }
}
