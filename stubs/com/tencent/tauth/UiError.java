/* Stand-in for com.tencent.tauth.UiError (the Tencent QQ open SDK, a jar that Maven here can't serve): the error a QQ call ends with. */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
