/*
 * Stand-in for com.linecorp.linesdk.auth.LineLoginApi (the LINE SDK, an AAR that Maven here can't serve). The login
 * screen (getLoginIntent) answers with Intent data that holds a LineLoginResult under EXTRA_RESULT; data without one
 * ends as INTERNAL_ERROR. A successful result is kept as the device's LINE login (LineApiClient).
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;

import java.util.ArrayList;

public final class LineLoginApi {
    public static final String EXTRA_RESULT = "lineLoginResult";

    /** The LINE login screen, which the caller starts for a result; it carries the channel and what the login asks for. */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) scopes.add(scope.toString());
        return new Intent("com.linecorp.linesdk.auth.LOGIN")
                .putExtra("channelId", channelId)
                .putStringArrayListExtra("scopes", scopes)
                .putExtra("botPrompt", String.valueOf(params.botPrompt));
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        LineLoginResult result = intent == null ? null : intent.getSerializableExtra(EXTRA_RESULT, LineLoginResult.class);
        if (result == null) return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null);
        if (result.getResponseCode() == LineApiResponseCode.SUCCESS) {
            LineApiClient.loginCredential = result.getLineCredential();
            LineApiClient.loginProfile = result.getLineProfile();
        }
        return result;
    }
}
