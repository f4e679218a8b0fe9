/*
 * Reports the end of a Huawei transaction to IAPV4Impl once the store step passes back a success
 * flag and an error string. On failure it reports IAPV4ResponseError with no receipt. On success
 * it builds a receipt from the pid's product info and from the data and signature in the second
 * and third fields of consumeList's first entry, so that list must not be empty.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

internal class HuaweiTransactionFinishReceiptCallback(private val marketPid: String,
                                                      private val listener: IAPV4TransactionFinishListener,
                                                      private val consumeList: List<Triple<String, String, String>>) :
        Function2<Boolean, String, Unit> {
    override fun invoke(success: Boolean, errorStr: String) {
        val receipt: HuaweiReceipt? = if (success) {
            // If the pid has no product info, the receipt is null but the transaction is still
            // reported as a success.
            Huawei.getProductInfo(marketPid)?.run {
                HuaweiReceipt(
                    Huawei.market.iapType, this, consumeList[0].second, consumeList[0].third,
                    Huawei.huaweiStoreHelper.carrierId, Huawei.huaweiStoreHelper.carrierCountry
                )
            }
        } else {
            val errStr = "[HiveIAP] Huawei transactionFinish failed : $errorStr"
            LoggerImpl.w(errStr)

            IAPV4Impl.onTransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, errStr
                ), marketPid, null, listener
            )
            return
        }

        IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
    }
}
