package com.galvivo.iapv4.lebi

import android.os.Handler
import com.galvivo.IAPV4.IAPV4PurchaseListener

/** The purchase answer after a charge: handled as a direct purchase's. */
internal class LebiStoreChargedPurchaseCallback(
    handler: Handler,
    listener: IAPV4PurchaseListener
) : LebiStorePurchaseCallback(handler, listener)
