package com.galvivo.iapv4.lebi

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.galvivo.R

/**
 * Tells the player the Lebi balance is too low for the purchase and offers to charge it. Charge and cancel
 * (the button or back) each end it once through the listener.
 */
internal class LebiStoreChargeDialog(
    activity: Activity,
    private val balance: Int,
    private val listener: OnChargeListener
) : Dialog(activity) {

    interface OnChargeListener {
        fun onCharge()
        fun onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.hive_lebi_charge_dialog)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.hive_lebi_charge_balance).text =
            context.getString(R.string.hive_lebi_charge_balance, balance)
        findViewById<TextView>(R.id.hive_lebi_charge_button).setOnClickListener {
            dismiss()
            listener.onCharge()
        }
        findViewById<TextView>(R.id.hive_lebi_cancel_button).setOnClickListener { cancel() }
        setOnCancelListener { listener.onCancel() }
    }
}
