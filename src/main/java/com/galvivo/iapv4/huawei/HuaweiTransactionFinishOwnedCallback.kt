/*
 * Finishes a Huawei transaction by keeping the owned purchases whose product id equals marketPid
 * and consuming the first; the consume answer goes to HuaweiTransactionFinishReceiptCallback with
 * all matches.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl

/** Consumes the owned purchase of the pid, found among the owned purchases; none owned ends the finish. */
internal class HuaweiTransactionFinishOwnedCallback(
    private val marketPid: String,
    private val listener: IAPV4TransactionFinishListener
) : (Boolean, String, List<Triple<String, String, String>>) -> Unit {
    override fun invoke(success: Boolean, errorStr: String, ownedList: List<Triple<String, String, String>>) {
        val owned = ownedList.filter { it.first == marketPid }
        // A failed owned-purchases call gives an empty list, so it also ends here with
        // IAPV4FinishMarketPidEmpty and the call's error text.
        if (owned.isEmpty()) {
            val message = "[HiveIAP] Huawei transactionFinish - not owned purchase item($marketPid) : $errorStr"
            return IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, message), marketPid, null, listener)
        }
        Huawei.huaweiStoreHelper.consumeOwnedPurchase(owned[0].second, HuaweiTransactionFinishReceiptCallback(marketPid, listener, owned))
    }
}
