/* Stand-in for com.linecorp.linesdk.LineApiResponseCode (the LINE SDK, an AAR that Maven here can't serve): how a LINE call or login ended. */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
