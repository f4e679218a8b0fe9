/* Stand-in for com.huawei.hms.iap.entity.OwnedPurchasesReq (Huawei HMS IAP). */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
