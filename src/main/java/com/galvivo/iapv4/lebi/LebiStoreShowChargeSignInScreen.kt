package com.galvivo.iapv4.lebi

import android.app.Activity
import android.os.Bundle
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.ui.OnActivityLifecycle

/** The screen showCharge without a Hive sign-in opens: it says so, then answers INVALID_SESSION with no balance. */
internal class LebiStoreShowChargeSignInScreen(private val listener: IAPV4BalanceInfoListener) : OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        showNeedSignIn(activity) { listener.onIAPV4Balance(it, 0) }
    }
}
