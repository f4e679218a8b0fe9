package com.galvivo.iapv4.lebi

import android.app.Activity
import android.os.Handler
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.ResultAPI

/**
 * The charge dialog's answer. Charge closes the dialog's screen and opens the charge page; once it closes the
 * purchase goes on. Cancel ends the purchase as canceled.
 */
internal class LebiStoreChargeDialogListener(
    private val activity: Activity,
    private val marketPid: String,
    private val iapPayload: String?,
    private val handler: Handler,
    private val listener: IAPV4PurchaseListener
) : LebiStoreChargeDialog.OnChargeListener {

    override fun onCharge() {
        LebiStore.showCharge(LebiStoreChargedBalanceListener(marketPid, iapPayload, handler, listener))
        activity.finish()
    }

    override fun onCancel() {
        activity.finish()
        LebiStore.finishPurchaseTransaction(
            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] LebiStore purchase canceled: balance not charged"),
            marketPid, iapPayload, null, listener
        )
    }
}
