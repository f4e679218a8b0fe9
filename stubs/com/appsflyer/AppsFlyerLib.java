/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk, v6 API, an AAR that Maven here can't serve). It
 * keeps on the device what it was handed: the dev key, whether it was started, the logged events with their
 * values, the uninstall token and the customer user id.
 */
package com.appsflyer;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    /** One logged event: its name and values, as given. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public String devKey;
    public boolean started;
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public String uninstallToken;
    public String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues));
    }

    public String getSdkVersion() {
        return "6";
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }
}
