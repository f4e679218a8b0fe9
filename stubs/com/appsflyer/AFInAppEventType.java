/*
 * Stand-in for AppsFlyer's in-app event types (com.appsflyer:af-android-sdk, v6 API).
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
