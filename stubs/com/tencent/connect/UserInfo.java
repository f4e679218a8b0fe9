/* Stand-in for com.tencent.connect.UserInfo (the Tencent QQ open SDK, a jar that Maven here can't serve): asks for the signed-in user's info, which needs an open QQ session. */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** Answers with what the session holds, or an error when no QQ login is open. */
    public void getUserInfo(IUiListener listener) {
        if (token.session == null) listener.onError(new UiError(-1, "not logged in to QQ"));
        else listener.onComplete(token.session);
    }
}
