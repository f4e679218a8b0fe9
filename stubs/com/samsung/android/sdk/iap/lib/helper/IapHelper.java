/*
 * Stand-in for com.samsung.android.sdk.iap.lib.helper.IapHelper (Samsung IAP, an AAR that Maven here can't serve).
 * The store side lives in static state, as Galaxy Store keeps it for the device's account: the products on sale
 * (products) and the items owned (owned, each with the JSON of its purchase). A payment ends
 * IAP_PAYMENT_IS_CANCELED unless a test sets paid; a paid one owns a new purchase. An item already owned
 * (a consumable not consumed yet, or a subscription) answers IAP_ERROR_ALREADY_PURCHASED. Consuming drops an owned
 * consumable. Each call binds the store's service and dispose() unbinds it (bound). Answers come on the main thread.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    /** The store's products on sale. */
    public static final List<ProductVo> products = new CopyOnWriteArrayList<>();
    /** The items the device's account owns. */
    public static final List<OwnedProductVo> owned = new CopyOnWriteArrayList<>();
    /** Set by a test: the user pays in the payment screen. */
    public static boolean paid = false;
    /** Whether the app is bound to the store's service. */
    public static boolean bound = false;

    private static IapHelper instance;
    private static final AtomicInteger orders = new AtomicInteger();
    private final Handler main = new Handler(Looper.getMainLooper());

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) instance = new IapHelper();
        return instance;
    }

    /** The products with the given comma-separated ids; "" for all. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        bound = true;
        List<String> ids = Arrays.asList(productIds.split(","));
        ArrayList<ProductVo> found = new ArrayList<>();
        for (ProductVo product : products) if (productIds.isEmpty() || ids.contains(product.getItemId())) found.add(product);
        main.post(() -> listener.onGetProducts(new ErrorVo(), found));
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        bound = true;
        ProductVo product = null;
        for (ProductVo p : products) if (p.getItemId().equals(itemId)) product = p;
        ErrorVo error = new ErrorVo();
        PurchaseVo purchase = null;
        if (product == null) {
            error.setError(IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "Product does not exist: " + itemId);
        } else if (ownedItem(itemId) != null) {
            error.setError(IAP_ERROR_ALREADY_PURCHASED, "Already purchased: " + itemId);
        } else if (!paid) {
            error.setError(IAP_PAYMENT_IS_CANCELED, "Payment canceled");
        } else {
            purchase = new PurchaseVo(purchaseJson(product, passThroughParam));
            owned.add(new OwnedProductVo(purchase.getJsonString()));
        }
        PurchaseVo answer = purchase;
        main.post(() -> listener.onPayment(error, answer));
        return true;
    }

    /** The owned items of a type: "item", "subscription" or "all". */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        bound = true;
        ArrayList<OwnedProductVo> found = new ArrayList<>();
        for (OwnedProductVo item : owned) if (productType.equals("all") || item.getType().equals(productType)) found.add(item);
        main.post(() -> listener.onGetOwnedProducts(new ErrorVo(), found));
    }

    /** Consumes the owned consumables of the given comma-separated purchase ids; status 1 for any other id. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        bound = true;
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            OwnedProductVo item = null;
            for (OwnedProductVo o : owned) if (o.getPurchaseId().equals(purchaseId) && o.getType().equals("item")) item = o;
            if (item != null) owned.remove(item);
            consumed.add(new ConsumeVo(purchaseId, item == null ? 1 : 0));
        }
        main.post(() -> listener.onConsumePurchasedItems(new ErrorVo(), consumed));
    }

    public void dispose() {
        bound = false;
    }

    private static OwnedProductVo ownedItem(String itemId) {
        for (OwnedProductVo item : owned) if (item.getItemId().equals(itemId)) return item;
        return null;
    }

    private static String purchaseJson(ProductVo product, String passThroughParam) {
        try {
            int order = orders.incrementAndGet();
            return new JSONObject(product.getJsonString())
                    .put("mPurchaseId", "SPI-" + order)
                    .put("mPaymentId", "SPM-" + order)
                    .put("mPurchaseDate", System.currentTimeMillis())
                    .put("mPassThroughParam", passThroughParam)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
