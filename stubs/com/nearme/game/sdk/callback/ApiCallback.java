/* Stand-in for com.nearme.game.sdk.callback.ApiCallback (OPPO game centre SDK): how a call ended. */
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
