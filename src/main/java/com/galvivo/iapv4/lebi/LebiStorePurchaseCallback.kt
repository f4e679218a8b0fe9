package com.galvivo.iapv4.lebi

import android.os.Handler
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl
import com.prilerex.hivecore.Configuration

/**
 * The helper's purchase answer. Lebi cannot report a purchase again, so a bought order is stored as a
 * transaction (restore hands it back until transactionFinish removes it) before the purchase is finished on
 * the handler's thread.
 */
internal open class LebiStorePurchaseCallback(
    private val handler: Handler,
    private val listener: IAPV4PurchaseListener
) : (ResultAPI, String, String?, LebiStorePurchaseInfo?) -> Unit {

    override fun invoke(result: ResultAPI, marketPid: String, iapPayload: String?, purchaseInfo: LebiStorePurchaseInfo?) {
        LebiStore.lebiIAPV4ErrorCodeConvert(result)
        if (result.isSuccess() && purchaseInfo != null) {
            IAPV4Impl.TransactionInfo.add(IAPV4Impl.TransactionInfo.Transaction(IAPV4Type.HIVE_LEBI.value, marketPid).apply {
                serverId = Configuration.serverId
                this.iapPayload = iapPayload
                purchaseVid = purchaseInfo.vid
                receipt = purchaseInfo.originalJson
            })
        }
        handler.post { LebiStore.finishPurchaseTransaction(result, marketPid, iapPayload, purchaseInfo, listener) }
    }
}
