/* Stand-in for com.huawei.hms.iap.IapApiException (Huawei HMS IAP): a refused IAP call, with its status code (OrderStatusCode). */
package com.huawei.hms.iap;

public class IapApiException extends Exception {
    private final int statusCode;

    public IapApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
