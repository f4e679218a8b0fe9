/* Stand-in for com.gaa.sdk.iap.ProductDetail (OneStore IAP SDK): a product on sale, read from its JSON. */
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {
    private final JSONObject json;

    public ProductDetail(String jsonProductDetail) throws JSONException {
        this.json = new JSONObject(jsonProductDetail);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    /** "inapp" or "subscription". */
    public String getType() {
        return json.optString("type");
    }

    /** The price in the currency's units, as text ("1200"). */
    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    public String getTitle() {
        return json.optString("title");
    }

    @Override
    public String toString() {
        return "ProductDetail: " + json;
    }
}
