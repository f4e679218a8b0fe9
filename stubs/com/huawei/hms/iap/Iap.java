/* Stand-in for com.huawei.hms.iap.Iap (Huawei HMS IAP): hands out the IAP client. */
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {
    public static IapClient getIapClient(Context context) {
        return new IapClient(context);
    }
}
