/*
 * Stand-in for com.tencent.tauth.Tencent (the Tencent QQ open SDK, a jar that Maven here can't serve). login starts
 * the QQ login screen for a result (request code 11101); the screen answers RESULT_OK with Intent data that holds the
 * login answer (a JSON string) under EXTRA_RESPONSE, which onActivityResultData hands to the listener and keeps as the
 * session. Any other answer is a cancelled login.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String EXTRA_RESPONSE = "key_response";
    private static final int REQUEST_LOGIN = 11101;

    private static boolean permissionGranted = false;
    private static Tencent instance = null;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        instance = new Tencent(appId);
        return instance;
    }

    /** The user's consent to the SDK's privacy terms; without it the SDK does not log in. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        if (!permissionGranted) {
            listener.onError(new UiError(-1, "privacy permission not granted"));
        } else if (activity == null) {
            listener.onError(new UiError(-1, "no activity to log in from"));
        } else {
            activity.startActivityForResult(new Intent("com.tencent.tauth.LOGIN")
                    .putExtra("appId", token.appId)
                    .putExtra("scope", scope), REQUEST_LOGIN);
        }
    }

    public void logout(Context context) {
        token.session = null;
    }

    public QQToken getQQToken() {
        return token;
    }

    /** Returns whether the result was the QQ login's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        String response = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject answer = new JSONObject(response);
            instance.token.session = answer;
            listener.onComplete(answer);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, "login answer is not JSON: " + e.getMessage()));
        }
        return true;
    }
}
