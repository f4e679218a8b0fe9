/* Stand-in for com.gaa.sdk.iap.PurchasesResponseListener (OneStore IAP SDK): hears the purchases owned. */
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesResponseListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchaseDataList);
}
