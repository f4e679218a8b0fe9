/* Stand-in for com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult (Huawei HMS IAP): a purchase was consumed. */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
