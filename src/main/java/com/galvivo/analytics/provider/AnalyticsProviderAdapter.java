package com.galvivo.analytics.provider;

import android.content.Context;
import android.content.Intent;

import com.galvivo.analytics.AnalyticsImpl;

import java.util.HashMap;

/**
 * Base of the analytics providers, in Java so that the providers may override init with nullable or non-null
 * parameters and read providerEvent both as a property and as getProviderEvent(). AnalyticsImpl inits each
 * provider and marks it enabled when init succeeds; the providers send nothing until then.
 */
public abstract class AnalyticsProviderAdapter implements AnalyticsProviderConfig {

    /** Each provider with the name of its section in the providers config. */
    public enum AnalyticsProviderType {
        ADJUST("adjust"), APPSFLYER("appsflyer"), FIREBASE("firebase"), SINGULAR("singular");

        private final String key;

        AnalyticsProviderType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final AnalyticsProviderType type;
    private final HashMap<String, String> providerEvent = new HashMap<>();
    private boolean enable = false;

    protected AnalyticsProviderAdapter(AnalyticsProviderType type) {
        this.type = type;
    }

    @Override
    public AnalyticsProviderType getType() {
        return type;
    }

    /** Hive event name to this provider's event name or token, filled by init. */
    public HashMap<String, String> getProviderEvent() {
        return providerEvent;
    }

    /** True once init has succeeded. */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public abstract boolean init(String did, String analyticsId);

    public abstract void sendEvent(String eventName);

    public abstract void sendRevenueEvent(String eventName, AnalyticsImpl.AnalyticsRevenue analyticsRevenue);

    public abstract void onReferrerReceive(Context context, Intent intent);

    public void setCustomUserId(String userId) {
    }

    public void trackUnder13() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
