/* Stand-in for com.gaa.sdk.iap.PurchaseClientStateListener (OneStore IAP SDK): hears the connection to the store. */
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
