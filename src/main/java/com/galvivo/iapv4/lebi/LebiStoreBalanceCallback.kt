package com.galvivo.iapv4.lebi

import android.os.Handler
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.ResultAPI

/**
 * The helper's balance answer, handed to the listener on the handler's thread with the IAPV4Lebi* code.
 */
internal class LebiStoreBalanceCallback(
    private val handler: Handler,
    private val listener: IAPV4BalanceInfoListener
) : (ResultAPI, Int) -> Unit {

    override fun invoke(result: ResultAPI, balance: Int) {
        LebiStore.lebiIAPV4ErrorCodeConvert(result)
        handler.post { listener.onIAPV4Balance(result, balance) }
    }
}
