/*
 * Stand-in for com.huawei.hms.iap.IapClient (Huawei HMS IAP, from Huawei's own repository, which Maven here can't reach).
 * The store side lives in static state, as AppGallery keeps it for the device's HUAWEI ID: the products on sale
 * (products) and the purchases owned (owned, each the JSON of its purchase data). The IAP environment is ready when
 * HMS Core (com.huawei.hwid) is installed. A purchase is a pay screen that the caller starts for a result; the
 * screen answers with the Intent it was started with, and parsePurchaseResultInfoFromIntent reads how it ended:
 * ORDER_STATE_CANCEL unless a test sets paid, ORDER_PRODUCT_OWNED for a product owned already, else a new purchase
 * owned. Consuming drops an owned purchase. Task listeners run on the main thread.
 */
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class IapClient {
    /** The store's products on sale. */
    public static final List<ProductInfo> products = new CopyOnWriteArrayList<>();
    /** The purchase data of the purchases the device's HUAWEI ID owns. */
    public static final List<JSONObject> owned = new CopyOnWriteArrayList<>();
    /** Set by a test: the user pays in the pay screen. */
    public static boolean paid = false;

    private static final String PAY_SCREEN = "com.huawei.hms.iap.PAY";
    private static final AtomicInteger orders = new AtomicInteger();
    private final Context context;

    IapClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new Task<>(null, new IapApiException(OrderStatusCode.ORDER_STATE_FAILED, "HMS Core is not installed"));
        }
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        return new Task<>(new IsEnvReadyResult(telephony.getSimOperator(), Locale.getDefault().getCountry()), null);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (ProductInfo product : products)
            if (product.getPriceType() == req.getPriceType() && req.getProductIds().contains(product.getProductId())) found.add(product);
        return new Task<>(new ProductInfoResult(found), null);
    }

    /** The pay screen of the product. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        if (product(req.getProductId(), req.getPriceType()) == null)
            return new Task<>(null, new IapApiException(OrderStatusCode.ORDER_STATE_FAILED, "No such product: " + req.getProductId()));
        Intent screen = new Intent(PAY_SCREEN).putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType()).putExtra("developerPayload", req.getDeveloperPayload());
        return new Task<>(new PurchaseIntentResult(new Status(screen)), null);
    }

    /** How the pay screen ended, read from its answer. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        ProductInfo product = data == null || !PAY_SCREEN.equals(data.getAction()) ? null
                : product(data.getStringExtra("productId"), data.getIntExtra("priceType", -1));
        if (product == null) return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_FAILED, null, null, "Not a pay screen answer");
        for (JSONObject purchase : owned)
            if (purchase.optString("productId").equals(product.getProductId()))
                return new PurchaseResultInfo(OrderStatusCode.ORDER_PRODUCT_OWNED, null, null, "Product already owned");
        if (!paid) return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null, "Payment canceled");
        JSONObject purchase = purchaseData(product, data.getStringExtra("developerPayload"));
        owned.add(purchase);
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, purchase.toString(), sign(purchase.toString()), "success");
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> items = new ArrayList<>();
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned) {
            if (purchase.optInt("kind") != req.getPriceType()) continue;
            items.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        return new Task<>(new OwnedPurchasesResult(items, data, signatures), null);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("purchaseToken").equals(req.getPurchaseToken())) {
                owned.remove(purchase);
                return new Task<>(new ConsumeOwnedPurchaseResult(), null);
            }
        }
        return new Task<>(null, new IapApiException(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "Not owned"));
    }

    private static ProductInfo product(String productId, int priceType) {
        for (ProductInfo product : products)
            if (product.getProductId().equals(productId) && product.getPriceType() == priceType) return product;
        return null;
    }

    private JSONObject purchaseData(ProductInfo product, String developerPayload) {
        try {
            return new JSONObject()
                    .put("orderId", "HW" + orders.incrementAndGet())
                    .put("packageName", context.getPackageName())
                    .put("productId", product.getProductId())
                    .put("productName", product.getProductName())
                    .put("kind", product.getPriceType())
                    .put("price", product.getMicrosPrice() / 10_000)
                    .put("currency", product.getCurrency())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", developerPayload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase data's signature (a digest here, no key). */
    private static String sign(String purchaseData) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
