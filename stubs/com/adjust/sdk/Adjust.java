/*
 * Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android, v4 API, an AAR that Maven here can't serve). It
 * keeps on the device what it was handed: the config it was started with, the session callback parameters, the
 * tracked events, the push token, the install referrer and whether the app is in the foreground.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static AdjustConfig config;
    public static final Map<String, String> sessionCallbackParameters = new ConcurrentHashMap<>();
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static String pushToken;
    public static String referrer;
    public static boolean resumed;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static void removeSessionCallbackParameter(String key) {
        sessionCallbackParameters.remove(key);
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }
}
