/*
 * Runs the SDK setup sequence as a suspend extension on a CoroutineScope. A call is rejected if
 * setup has already finished or is still running. Otherwise setup is marked as in progress and the
 * caller's listener is wrapped. Then the parse, metadata, agreement, integration and IDP steps
 * run, partly in parallel on the default and io dispatchers. Any process step that returns false
 * ends the function early. Time spent in agreement and maintenance handling is subtracted, so
 * setup time is also logged without UI waits.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.setup(
    callback: AuthV4.AuthV4SetupListener
){
    // Time spent in steps that may block on UI (agreement and maintenance handling)
    var delayedTime = 0L

    val setupStartTime = System.currentTimeMillis()

    when {
        // When setup is already complete, only the listener is told, and this happens on the main
        // thread.
        AuthImpl.isInitialize() -> withContext(Dispatchers.Main) { onAlreadyInitialized(callback) }
        AuthV4Impl.isInProgressSetup -> withContext(Dispatchers.Main) { onSetupInProgress(callback) }
        else -> {
            // The flag is set before the first suspension point in this branch, so an overlapping
            // call lands in the in-progress branch above.
            AuthV4Impl.isInProgressSetup = true

            val caller = LoggerImpl.getCallMethodName(2)
            // The caller's name, captured just above, is baked into the wrapping listener that
            // later steps report through.
            AuthV4Impl.internalAuthV4SetupListener = createSetupCallback(caller, callback)

            // The version banner is only logged, runs concurrently and is never awaited, so it
            // cannot delay setup.
            launch(AuthV4Impl.defaultDispatcher) {
                val sb = StringBuilder()
                sb.append("\n\n=== Hive Core Version ===\n")
                sb.append("Hive Core = 16.4.0\n")
                sb.append("Hive Protocol = 16.4.0\n")

                sb.append("\n=== SDK Version ===\n\n")
                sb.append("Hive SDK = ${Configuration.getHiveSDKVersion()}")
                Configuration.getReferenceSDKVersion().also { reference ->
                    if(reference.isNotEmpty()){
                        sb.append("\n$reference")
                    }
                }
                sb.append("\n")
                LoggerImpl.i("Hive", sb.toString())
            }

            val parseResultDeferred = async(AuthV4Impl.defaultDispatcher) { parseXml(callback) }
            // XML parsing must finish before any later step starts; a false result stops setup
            // here.
            if(parseResultDeferred.await() == false) return

            launch(AuthV4Impl.defaultDispatcher) {
                notifySetupListener(callback)
            }

            // The emulator check is posted to the main looper and not awaited, so setup continues
            // without its result.
            AuthV4Impl.mainLooperHandler.post {
                Android.isEmulator()
                AuthV4Impl.checkEmulator()
            }
            launch(AuthV4Impl.ioDispatcher) { loadIoResources() }

            // Metadata and agreement requests start together, so their network time overlaps.
            val getMetaDataDeferred = async(AuthV4Impl.ioDispatcher) { getMetaDataFlow() }
            val getAgreementDeferred = async(AuthV4Impl.ioDispatcher) { getAgreementFlow() }

            val beforeInitializeInput = System.currentTimeMillis()

            // The blocked-country check must pass before agreement handling, which can show UI.
            if(AuthV4Impl.processProvisionBlockedCountry(getMetaDataDeferred.await()) == false) return

            val agreementResult = getAgreementDeferred.await()

            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)

            if(AuthV4Impl.processAgreementWithMaintenance(agreementResult) == false) return

            // For example, if the agreement and maintenance UI held the flow for 1200 ms,
            // delayedTime becomes 1200.
            delayedTime += System.currentTimeMillis() - beforeInitializeInput

            val integrationDeferred = async(AuthV4Impl.ioDispatcher) { integrationFlow() }
            // The IDP list is fetched alongside integration but consumed only after integration
            // maintenance passes.
            val idpDeferred = async(AuthV4Impl.ioDispatcher) { idpFlow() }

            AuthV4Impl.processProvisionIntegration(integrationDeferred.await())

            launch(AuthV4Impl.defaultDispatcher) { loadProvisionIntegration() }

            val beforeProcessMaintenance = System.currentTimeMillis()

            // The second await on the same Deferred returns the already completed result without
            // rerunning integrationFlow.
            if(AuthV4Impl.processProvisionIntegrationMaintenance(integrationDeferred.await()) == false) return

            delayedTime += System.currentTimeMillis() - beforeProcessMaintenance

            AuthV4Impl.processGetIDPList(idpDeferred.await())

            AuthV4Impl.processSignInType()

            val fullTime = System.currentTimeMillis() - setupStartTime
            // For example, a full time of 3000 ms with 1200 ms delayed gives 1800 ms of setup
            // work.
            val withoutLoadUiTime = fullTime - delayedTime

            LoggerImpl.i("Setup flow ui delayed $delayedTime ms")
            LoggerImpl.i("Setup flow time is $withoutLoadUiTime ms")
            LoggerImpl.i("Setup flow full completed in $fullTime ms")
        }
    }
}
