package com.galvivo.base

import android.content.Context
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.galvivo.analytics.AnalyticsReferrerSender

/**
 * Asks the store's install-referrer service for the referrer of this install, keeps it under
 * "auth.referrer" and hands it to analytics. Without the service nothing is stored.
 */
fun startReferrer(context: Context, initializer: HiveInitializer) {
    val tag = initializer.javaClass.simpleName
    val client = InstallReferrerClient.newBuilder(context).build()
    client.startConnection(object : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                runCatching { client.installReferrer.installReferrer }.getOrNull()?.let { referrer ->
                    Property.INSTANCE.setValue("auth.referrer", referrer)
                    Property.INSTANCE.writeProperties()
                    AnalyticsReferrerSender.referrer = referrer
                }
            } else {
                Log.d(tag, "Install referrer unavailable: $responseCode")
            }
            client.endConnection()
        }

        override fun onInstallReferrerServiceDisconnected() {}
    })
}
