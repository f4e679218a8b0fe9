/* Stand-in for com.samsung.android.sdk.iap.lib.vo.OwnedProductVo (Samsung IAP): an item the account owns, with the JSON of its purchase. */
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends BaseVo {
    public OwnedProductVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }
}
