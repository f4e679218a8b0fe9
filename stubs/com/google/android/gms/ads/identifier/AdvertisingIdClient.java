/*
 * Stand-in for Play services' advertising id client (com.google.android.gms:play-services-ads-identifier, an AAR
 * that Maven here can't serve). Play services on this device keeps the advertising id and the user's choice to
 * limit ad tracking in deviceInfo, set by the host or a test; while it is null there is none to give and the
 * look-up fails, as it does without Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static volatile Info deviceInfo = null;

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info info = deviceInfo;
        if (info == null) throw new IOException("Google Play services gives no advertising id.");
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
