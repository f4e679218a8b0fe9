/* Stand-in for com.gaa.sdk.iap.PurchasesUpdatedListener (OneStore IAP SDK): hears how a purchase flow ended. */
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchaseDataList);
}
