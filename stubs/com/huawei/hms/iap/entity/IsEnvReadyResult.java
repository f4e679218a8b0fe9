/* Stand-in for com.huawei.hms.iap.entity.IsEnvReadyResult (Huawei HMS IAP): the carrier and the service country of the device's HUAWEI ID. */
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
    private final String carrierId;
    private final String country;

    public IsEnvReadyResult(String carrierId, String country) {
        this.carrierId = carrierId;
        this.country = country;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getCountry() {
        return country;
    }
}
