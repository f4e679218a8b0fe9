package com.galvivo.repayment

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.ui.Resource

/**
 * The popup that tells a player whose purchase was refunded that the account owes that payment;
 * onClosed runs once it closes (at once when there is no activity to show it on).
 */
class Repayment(private val activity: Activity?) {
    fun show(onClosed: () -> Unit) {
        if (activity == null) return onClosed()
        AlertDialog.Builder(activity)
            .setMessage(Resource.getString("hive_repayment_message"))
            .setPositiveButton(Resource.getString("hive_repayment_button_ok"), null)
            .setOnDismissListener { onClosed() }
            .show()
    }
}
