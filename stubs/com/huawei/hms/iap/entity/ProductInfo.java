/* Stand-in for com.huawei.hms.iap.entity.ProductInfo (Huawei HMS IAP): a product on sale; priceType 0 consumable, 1 non-consumable, 2 subscription. */
package com.huawei.hms.iap.entity;

import java.util.Locale;

public class ProductInfo {
    private final String productId;
    private final int priceType;
    private final long microsPrice;
    private final String currency;
    private final String productName;
    private final String productDesc;

    public ProductInfo(String productId, int priceType, long microsPrice, String currency, String productName, String productDesc) {
        this.productId = productId;
        this.priceType = priceType;
        this.microsPrice = microsPrice;
        this.currency = currency;
        this.productName = productName;
        this.productDesc = productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    /** The price as the store shows it. */
    public String getPrice() {
        // This stub builds it from currency and microsPrice ("EUR" and 6990000 give "EUR 6.99"),
        // while the real class returns the store's own price text.
        return String.format(Locale.US, "%s %.2f", currency, microsPrice / 1e6);
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }
}
