/*
 * Stand-in for com.android.billingclient.api.BillingClient (Play Billing, an AAR that Maven here can't serve).
 * The store side lives in static state, as Play keeps it for the device's account: the product details on
 * sale (products) and the purchases owned (purchases). A purchase flow ends USER_CANCELED, or with a PENDING
 * purchase when pending is set, unless a test sets paid; a paid flow owns a new purchase (an upgrade drops the
 * old subscription). Consume drops a purchase, acknowledge marks it. Every answer comes on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The store's products on sale. */
    public static final List<ProductDetails> products = new CopyOnWriteArrayList<>();
    /** The purchases the device's account owns. */
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    /** Set by a test: the user pays in the purchase flow. */
    public static boolean paid = false;
    /** Set by a test: an unpaid flow leaves a pending purchase (paid later, e.g. in cash) instead of a cancel. */
    public static boolean pending = false;

    private static final AtomicInteger orders = new AtomicInteger();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks, while the library's build throws when no listener is set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and always reports OK, and onBillingServiceDisconnected is never
        // called; the library binds to the Play service, which can fail or drop the connection.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList)
            for (ProductDetails details : products)
                if (details.getProductId().equals(asked.productId) && details.getProductType().equals(asked.productType)) found.add(details);
        BillingResult result = answer(BillingResponseCode.OK);
        main.post(() -> responseListener.onProductDetailsResponse(result, ready ? found : Collections.emptyList()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) if (type(purchase).equals(params.productType)) owned.add(purchase);
        BillingResult result = answer(BillingResponseCode.OK);
        main.post(() -> responseListener.onQueryPurchasesResponse(result, ready ? owned : Collections.emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return answer(BillingResponseCode.OK);
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        int code;
        List<Purchase> bought = null;
        // The activity is ignored: no purchase screen opens, and the outcome comes from the paid
        // and pending flags instead of a user.
        if (owned(details.getProductId()) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (!paid && !pending) {
            code = BillingResponseCode.USER_CANCELED;
        } else {
            Purchase purchase = newPurchase(details.getProductId(), paid ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING,
                    false, null, params.obfuscatedAccountId);
            if (params.subscriptionUpdateParams != null) {
                Purchase old = byToken(params.subscriptionUpdateParams.oldPurchaseToken);
                if (old != null) purchases.remove(old);
            }
            purchases.add(purchase);
            bought = Collections.singletonList(purchase);
            code = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(code, "");
        List<Purchase> updated = bought;
        main.post(() -> listener.onPurchasesUpdated(result, updated));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = byToken(params.purchaseToken);
        if (purchase != null) purchases.remove(purchase);
        BillingResult result = answer(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = byToken(params.purchaseToken);
        if (purchase != null) {
            purchases.set(purchases.indexOf(purchase), newPurchase(purchase.getProducts().get(0), purchase.getPurchaseState(), true, purchase, null));
        }
        BillingResult result = answer(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private BillingResult answer(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED, ready ? "" : "Service disconnected");
    }

    private static String type(Purchase purchase) {
        for (ProductDetails details : products)
            if (purchase.getProducts().contains(details.getProductId())) return details.getProductType();
        return ProductType.INAPP;
    }

    private static Purchase owned(String productId) {
        for (Purchase purchase : purchases) if (purchase.getProducts().contains(productId)) return purchase;
        return null;
    }

    private static Purchase byToken(String token) {
        for (Purchase purchase : purchases) if (purchase.getPurchaseToken().equals(token)) return purchase;
        return null;
    }

    /** A purchase as Play records it: its JSON and that JSON's signature (a digest here, no key). */
    private Purchase newPurchase(String productId, int state, boolean acknowledged, Purchase from, String accountId) {
        try {
            JSONObject json = from == null ? new JSONObject()
                    .put("orderId", "GPA.3300-" + orders.incrementAndGet())
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("obfuscatedAccountId", accountId)
                    : new JSONObject(from.getOriginalJson());
            json.put("purchaseState", state).put("acknowledged", acknowledged);
            // The library's signature is an RSA signature the app checks with its Play public key,
            // so this digest fails such a check.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.toString().getBytes("UTF-8"));
            return new Purchase(json.toString(), Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
