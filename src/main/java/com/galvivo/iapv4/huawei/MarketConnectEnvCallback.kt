/*
 * Answers a market connect: the environment check leads to two product lookups, consumables then
 * subscriptions, and only if both succeed are products cached by product id, the market marked
 * initialized and success reported. Every failure goes through fail, which logs, clears the
 * initialized flag and reports IAPV4FailMarketConnect.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Once Huawei's IAP environment is ready, reads the store's products of the market's consumable (priceType 0)
 * and subscription (priceType 2) pids into Huawei's products, then answers the connect.
 */
internal class MarketConnectEnvCallback(
    private val listener: IAPV4MarketInfoListener,
    private val iapTypeList: ArrayList<IAPV4Type>
) : (Boolean, String) -> Unit {
    override fun invoke(isReady: Boolean, errorStr: String) {
        if (!isReady) return fail("[HiveIAP] Huawei environment is not ready: $errorStr")
        val helper = Huawei.huaweiStoreHelper
        // The subscription lookup runs inside the consumable callback, so both answers are in hand
        // before either is judged; an empty pid list answers success with no products.
        helper.obtainProductInfo(0, Huawei.market.marketPidList) { consumableOk, consumableError, consumables ->
            helper.obtainProductInfo(2, Huawei.market.marketSubscriptionPidList) { subscriptionOk, subscriptionError, subscriptions ->
                if (!consumableOk || !subscriptionOk) return@obtainProductInfo fail("[HiveIAP] Huawei product info failed: $consumableError $subscriptionError")
                (consumables + subscriptions).forEach { Huawei.huaweiStoreProducts[it.productId] = HuaweiStoreProduct(it) }
                Huawei.setInitialized(true)
                listener.onIAPV4MarketInfo(ResultAPI(), iapTypeList)
            }
        }
    }

    private fun fail(message: String) {
        LoggerImpl.w(message)
        Huawei.setInitialized(false)
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, message), iapTypeList)
    }
}
