/* Stand-in for com.gaa.sdk.iap.ProductDetailsListener (OneStore IAP SDK): hears the products asked for. */
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetailList);
}
