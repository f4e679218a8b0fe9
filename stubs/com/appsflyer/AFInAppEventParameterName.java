/*
 * Stand-in for AppsFlyer's in-app event parameter names (com.appsflyer:af-android-sdk, v6 API).
 */
package com.appsflyer;

/**
 * Holds only a few of the SDK's parameter names.
 */
public class AFInAppEventParameterName {
    public static final String PRICE = "af_price";
    public static final String CURRENCY = "af_currency";
    public static final String QUANTITY = "af_quantity";
    public static final String CONTENT = "af_content";
    public static final String RECEIPT_ID = "af_receipt_id";
    public static final String CONTENT_TYPE = "af_content_type";
    public static final String REVENUE = "af_revenue";
}
