/* Stand-in for com.gaa.sdk.iap.ConsumeListener (OneStore IAP SDK): hears a consumed purchase. */
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
