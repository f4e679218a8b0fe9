/* Stand-in for MiBuyInfo of the Xiaomi game centre SDK: the game's order of a product, and how many. */
package com.xiaomi.gamecenter.sdk;

public class MiBuyInfo {
    private String cpOrderId;
    private String productCode;
    private int count;

    public String getCpOrderId() { return cpOrderId; }
    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
    public String getProductCode() { return productCode; }
    public void setProductCode(String productCode) { this.productCode = productCode; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
}
