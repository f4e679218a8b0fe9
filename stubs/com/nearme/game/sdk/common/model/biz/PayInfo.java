/*
 * Stand-in for com.nearme.game.sdk.common.model.biz.PayInfo (OPPO game centre SDK): one order, its amount in
 * fen (hundredths of a yuan).
 */
package com.nearme.game.sdk.common.model.biz;

public class PayInfo {
    private final String orderId;
    private final String attach;
    private final int amount;
    private String productName;
    private String productDesc;
    private String callbackUrl;

    public PayInfo(String orderId, String attach, int amount) {
        this.orderId = orderId;
        this.attach = attach;
        this.amount = amount;
    }

    public String getOrderId() { return orderId; }
    public String getAttach() { return attach; }
    public int getAmount() { return amount; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getProductDesc() { return productDesc; }
    public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
    public String getCallbackUrl() { return callbackUrl; }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }
}
