/*
 * Picks the purchase path once the balance arrives. A blank pid or an unknown product stops with
 * IAPV4EmptyParamMarketPID, a price above the balance opens LebiStoreChargeDialogScreen, and
 * otherwise mHelper.purchase runs directly. The pid, payload, handler and listener captured in
 * LebiStore.purchase are passed on unchanged.
 */
package com.galvivo.iapv4.lebi

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util

/**
 * Balance callback for purchase. A failed balance request ends the purchase with its result.
 */
internal class LebiStorePurchaseBalanceListener(private val marketPid: String, private val listener: IAPV4PurchaseListener, private val iapPayload: String?, private val handler: Handler) : IAPV4BalanceInfoListener {
    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
        val product = LebiStore.getProductInfo(marketPid)
        // A missing product gives a price of 0.0, but that case is rejected below before any
        // comparison.
        val productPrice = product?.price ?: 0.0
        LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")
        if (!result.isSuccess) {
            LebiStore.finishPurchaseTransaction(result, marketPid, iapPayload, null, listener)
            return
        }

        if (marketPid.isBlank() || product == null) {
            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] LebiStore purchase error: need product info for market pid"
            )
            LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
            // The flag is cleared after the listener is called, whereas finishPurchaseTransaction
            // clears it before.
            LebiStore.isPurchasing = false
            return
        }
        LoggerImpl.iL("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : $balance")
        LoggerImpl.iR("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : ")
        // Compares a Double price with an Int balance. A price of 1200.0 with a balance of 1000
        // opens the charge dialog; with equal values the purchase goes through directly.
        if (productPrice > balance) {
            val payloadIntent = Intent()
            payloadIntent.putExtra(
                "hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            )
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                payloadIntent,
                LebiStoreChargeDialogScreen(balance, marketPid, iapPayload, handler, listener)
            )
        } else {
            // The balance covers the price, so the purchase is made without charging.
            // LebiStorePurchaseCallback receives the main-thread handler and the caller's
            // listener.
            LebiStore.mHelper.purchase(
                marketPid,
                marketPid,
                iapPayload,
                LebiStorePurchaseCallback(handler, listener)
            )
        }
    }
}
