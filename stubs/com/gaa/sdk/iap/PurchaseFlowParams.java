/*
 * Stand-in for com.gaa.sdk.iap.PurchaseFlowParams (OneStore IAP SDK): the product to buy, the developer's
 * payload, the game's user id, and the purchase token of a subscription it replaces.
 */
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    final String productId;
    final String productType;
    final String developerPayload;
    final String gameUserId;
    final String oldPurchaseToken;

    private PurchaseFlowParams(Builder builder) {
        productId = builder.productId;
        productType = builder.productType;
        developerPayload = builder.developerPayload;
        gameUserId = builder.gameUserId;
        oldPurchaseToken = builder.oldPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;
        private String productType;
        private String developerPayload;
        private String gameUserId;
        private String oldPurchaseToken;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public Builder setOldPurchaseToken(String oldPurchaseToken) {
            this.oldPurchaseToken = oldPurchaseToken;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
