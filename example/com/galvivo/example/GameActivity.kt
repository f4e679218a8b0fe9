package com.galvivo.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration

/**
 * The game's side: an Activity that reads what the SDK reports once the app has started.
 */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("SDK version: ${Configuration.sdkVersion}")
        println("SDK set up: ${HiveLifecycle.isSdkSetup()}, account: vid=${HiveLifecycle.account.vid} vidType=${HiveLifecycle.account.vidType}")
        println("Activity known to the SDK: ${HiveActivity.getRecentActivity() === this}")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }
}
