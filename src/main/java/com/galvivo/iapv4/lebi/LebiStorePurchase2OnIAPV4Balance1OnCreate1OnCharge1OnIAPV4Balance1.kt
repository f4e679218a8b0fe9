package com.galvivo.iapv4.lebi

import android.os.Handler
import com.galvivo.IAPV4.IAPV4PurchaseListener

/** The purchase answer after a charge: handled as a direct purchase's. */
internal class LebiStorePurchase2OnIAPV4Balance1OnCreate1OnCharge1OnIAPV4Balance1(
    handler: Handler,
    listener: IAPV4PurchaseListener
) : LebiStorePurchase2OnIAPV4Balance2(handler, listener)
