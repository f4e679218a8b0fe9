/* Stand-in for com.tencent.tauth.IUiListener (the Tencent QQ open SDK, a jar that Maven here can't serve): how a QQ call ends. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
