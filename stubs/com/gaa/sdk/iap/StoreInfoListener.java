/* Stand-in for com.gaa.sdk.iap.StoreInfoListener (OneStore IAP SDK): hears the store's market code. */
package com.gaa.sdk.iap;

public interface StoreInfoListener {
    void onStoreInfoResponse(IapResult iapResult, String storeCode);
}
