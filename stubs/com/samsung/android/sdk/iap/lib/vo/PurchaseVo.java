/* Stand-in for com.samsung.android.sdk.iap.lib.vo.PurchaseVo (Samsung IAP): a purchase, from the JSON the store recorded it with. */
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }

    public String dump() {
        return "PurchaseVo " + getJsonString();
    }
}
