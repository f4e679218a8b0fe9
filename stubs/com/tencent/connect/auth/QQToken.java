/* Stand-in for com.tencent.connect.auth.QQToken (the Tencent QQ open SDK, a jar that Maven here can't serve): the app's QQ session, set by a completed login (the login answer) and cleared by logout. */
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {
    public final String appId;
    public JSONObject session = null;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
