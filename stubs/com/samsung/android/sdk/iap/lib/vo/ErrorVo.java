/* Stand-in for com.samsung.android.sdk.iap.lib.vo.ErrorVo (Samsung IAP): the outcome of a store call (0: none, else IapHelper's IAP_* codes). */
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private int errorCode = 0;
    private String errorString = "";
    private String errorDetailsString = "";

    public void setError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getErrorDetailsString() {
        return errorDetailsString;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + ", ErrorString: " + errorString + ", ErrorDetailsString: " + errorDetailsString;
    }
}
