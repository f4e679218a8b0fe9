package com.galvivo.iapv4.lebi

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.R
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.ui.OnActivityLifecycle

/** The screen a purchase without a Hive sign-in opens: it says so, then the purchase ends as INVALID_SESSION. */
internal class LebiStorePurchaseSignInScreen(private val listener: IAPV4PurchaseListener) : OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        showNeedSignIn(activity) { IAPV4Impl.onPurchaseFinish(it, null, listener) }
    }
}

/** Tells the player that Lebi needs a Hive sign-in; once that is dismissed the screen finishes and done hears it. */
internal fun showNeedSignIn(activity: Activity, done: (ResultAPI) -> Unit) {
    AlertDialog.Builder(activity)
        .setMessage(R.string.hive_lebi_need_sign_in)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener {
            activity.finish()
            done(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, "[HiveIAP] LebiStore: need to sign in to Hive"))
        }
        .show()
}
