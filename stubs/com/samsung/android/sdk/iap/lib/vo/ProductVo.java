/* Stand-in for com.samsung.android.sdk.iap.lib.vo.ProductVo (Samsung IAP): a product on sale, from its JSON (mItemId, mType, mItemPrice, mCurrencyCode, mItemName, mItemDesc). */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {
    public ProductVo(String jsonString) {
        super(jsonString);
    }
}
