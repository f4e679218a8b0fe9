/* Stand-in for com.samsung.android.sdk.iap.lib.vo.BaseVo (Samsung IAP): the item fields every store answer carries, read from its JSON. */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVo {
    private final String jsonString;
    final JSONObject json;

    public BaseVo(String jsonString) {
        this.jsonString = jsonString;
        try {
            this.json = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice", 0.0);
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    /** "item" (consumable) or "subscription". */
    public String getType() {
        return json.optString("mType");
    }

    public String getJsonString() {
        return jsonString;
    }
}
