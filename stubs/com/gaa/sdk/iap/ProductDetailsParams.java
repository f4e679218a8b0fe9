/* Stand-in for com.gaa.sdk.iap.ProductDetailsParams (OneStore IAP SDK): the product ids and type to look up. */
package com.gaa.sdk.iap;

import java.util.List;

public class ProductDetailsParams {
    final List<String> productIds;
    final String productType;

    private ProductDetailsParams(List<String> productIds, String productType) {
        this.productIds = productIds;
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> productIds;
        private String productType;

        public Builder setProductIdList(List<String> productIds) {
            this.productIds = productIds;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return new ProductDetailsParams(productIds, productType);
        }
    }
}
