/* Stand-in for com.google.android.gms.common.api.CommonStatusCodes (play-services-basement, an AAR that Maven here can't serve): the codes the stand-ins answer, and their names. */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int DEVELOPER_ERROR = 10;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            default: return "unknown status code: " + statusCode;
        }
    }
}
