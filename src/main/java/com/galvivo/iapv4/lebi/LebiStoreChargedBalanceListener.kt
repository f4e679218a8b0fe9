package com.galvivo.iapv4.lebi

import android.os.Handler
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.ResultAPI

/**
 * Runs after charging. A failed charge step ends the purchase with its result; otherwise the purchase goes on,
 * whatever the balance.
 */
internal class LebiStoreChargedBalanceListener(
    private val marketPid: String,
    private val iapPayload: String?,
    private val handler: Handler,
    private val listener: IAPV4PurchaseListener
) : IAPV4BalanceInfoListener {

    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
        if (!result.isSuccess) return LebiStore.finishPurchaseTransaction(result, marketPid, iapPayload, null, listener)
        // marketPid fills both of the first two arguments, as in LebiStorePurchaseBalanceListener.
        LebiStore.mHelper.purchase(marketPid, marketPid, iapPayload, LebiStoreChargedPurchaseCallback(handler, listener))
    }
}
