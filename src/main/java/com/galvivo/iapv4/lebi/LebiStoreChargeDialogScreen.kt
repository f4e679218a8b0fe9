/*
 * Hosts the insufficient-balance dialog inside HiveUiActivity. onCreate builds
 * LebiStoreChargeDialog with the balance and a listener carrying the purchase context, and
 * onDestroy dismisses it unless finish was already called.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.ui.OnActivityLifecycle

internal class LebiStoreChargeDialogScreen (
    private val balance: Int,
    private val marketPid: String,
    private val iapPayload: String?,
    private val handler: Handler,
    private val listener: IAPV4PurchaseListener
) : OnActivityLifecycle() {

    /**
     * Assigned in onCreate and read in onDestroy, so onCreate must run first.
     */
    lateinit var dialog: LebiStoreChargeDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = LebiStoreChargeDialog(activity, balance, LebiStoreChargeDialogListener(activity, marketPid, iapPayload, handler, listener))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
