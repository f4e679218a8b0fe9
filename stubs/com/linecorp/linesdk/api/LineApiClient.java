/*
 * Stand-in for com.linecorp.linesdk.api.LineApiClient (the LINE SDK, an AAR that Maven here can't serve).
 * loginCredential and loginProfile are the LINE login the SDK keeps on the device, which a test or the host sets and
 * a successful login screen stores (LineLoginApi); null = logged out, so the calls answer INTERNAL_ERROR.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineApiClient {
    public static LineCredential loginCredential = null;
    public static LineProfile loginProfile = null;

    LineApiClient() {
    }

    public LineApiResponse<LineCredential> verifyToken() {
        if (loginCredential == null) return new LineApiResponse<>(LineApiResponseCode.INTERNAL_ERROR, null);
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, loginCredential);
    }

    public LineApiResponse<LineProfile> getProfile() {
        if (loginCredential == null) return new LineApiResponse<>(LineApiResponseCode.INTERNAL_ERROR, null);
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, loginProfile);
    }

    public LineApiResponse<?> logout() {
        loginCredential = null;
        loginProfile = null;
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, null);
    }
}
