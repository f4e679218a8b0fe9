/* Stand-in for com.gaa.sdk.iap.AcknowledgeListener (OneStore IAP SDK): hears an acknowledged purchase. */
package com.gaa.sdk.iap;

public interface AcknowledgeListener {
    void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData);
}
