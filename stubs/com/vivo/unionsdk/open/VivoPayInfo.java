/*
 * Stand-in for com.vivo.unionsdk.open.VivoPayInfo (vivo union SDK): one order, its amount in fen (hundredths of
 * a yuan), signed by the game's server.
 */
package com.vivo.unionsdk.open;

public class VivoPayInfo {
    private final String appId;
    private final String cpOrderNumber;
    private final String productName;
    private final String productDesc;
    private final String orderAmount;
    private final String notifyUrl;
    private final String extInfo;
    private final String signature;

    /**
     * This stub takes every field through one public constructor and checks none of them, while
     * the vivo union SDK builds VivoPayInfo through its Builder.
     */
    public VivoPayInfo(String appId, String cpOrderNumber, String productName, String productDesc, String orderAmount,
                       String notifyUrl, String extInfo, String signature) {
        this.appId = appId;
        this.cpOrderNumber = cpOrderNumber;
        this.productName = productName;
        this.productDesc = productDesc;
        this.orderAmount = orderAmount;
        this.notifyUrl = notifyUrl;
        this.extInfo = extInfo;
        this.signature = signature;
    }

    public String getCpOrderNumber() { return cpOrderNumber; }
    public String getSignature() { return signature; }

    @Override
    public String toString() {
        return "VivoPayInfo{appId=" + appId + ", cpOrderNumber=" + cpOrderNumber + ", productName=" + productName
                + ", productDesc=" + productDesc + ", orderAmount=" + orderAmount + ", notifyUrl=" + notifyUrl
                + ", extInfo=" + extInfo + "}";
    }
}
