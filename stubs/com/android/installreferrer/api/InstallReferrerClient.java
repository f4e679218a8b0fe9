/*
 * Stand-in for the Play Install Referrer client (com.android.installreferrer:installreferrer, an AAR that Maven
 * here can't serve). There is no store on this machine: the referrer that the store recorded at install lives in
 * storeReferrer, null when no store answers (SERVICE_UNAVAILABLE, as on a device without the Play Store).
 */
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    public static volatile String storeReferrer = null;

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private String connectedReferrer;

    public void startConnection(InstallReferrerStateListener listener) {
        connectedReferrer = storeReferrer;
        listener.onInstallReferrerSetupFinished(
                connectedReferrer == null ? InstallReferrerResponse.SERVICE_UNAVAILABLE : InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() {
        if (connectedReferrer == null) throw new IllegalStateException("Service not connected.");
        return new ReferrerDetails(connectedReferrer);
    }

    public void endConnection() {
        connectedReferrer = null;
    }
}
