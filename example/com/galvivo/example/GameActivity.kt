/*
 * Drives one run of the SDK from an activity. Store connection starts only inside the sign-in
 * setup callback, so the two happen in that order, and connected turns true when the store
 * callback arrives. Activity results are passed on to HiveActivity.
 */
package com.galvivo.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration

/**
 * The game's side: an Activity that reads what the SDK reports once the app has started, sets up
 * sign-in from its hive_config.xml (which starts its analytics), then connects to the store.
 */
class GameActivity : Activity() {
    /**
     * The store callback sets this whatever its result, so it marks only that the chain finished,
     * not that it succeeded.
     */
    var connected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("SDK version: ${Configuration.sdkVersion}")
        println("SDK set up: ${HiveLifecycle.isSdkSetup()}, account: vid=${HiveLifecycle.account.vid} vidType=${HiveLifecycle.account.vidType}")
        // super.onCreate dispatches the application's created callbacks, so this prints true only
        // if HiveActivity was registered before then.
        println("Activity known to the SDK: ${HiveActivity.getRecentActivity() === this}")

        AuthV4.setup { result, _, did, providerTypeList ->
            println("setup: $result")
            println("did: $did, IdPs: $providerTypeList")
            // Runs whatever result setup reported, so the store connection is tried even after a
            // failed setup.
            IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                    println("marketConnect: $result")
                    println("markets: $iapV4TypeList, selected: ${IAPV4.getSelectedMarket()}")
                    connected = true
                }
            })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results reach the SDK's listeners only through this hand-off.
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }
}
