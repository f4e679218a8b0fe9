/*
 * Stand-in for com.gaa.sdk.iap.PurchaseClient (OneStore IAP SDK, not served by Maven here). The store side
 * lives in static state, as the OneStore app keeps it for the device's account: the products on sale
 * (products), the purchases owned (purchases) and the store's market code (storeCode). A purchase flow ends
 * RESULT_USER_CANCELED unless a test sets paid; a paid flow owns a new purchase (a subscription bought with an
 * old purchase token replaces that one). Consume drops a purchase, acknowledge marks it. A client answers only
 * while connected, and every answer comes on the main thread.
 */
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase flow here opens no screen and never uses its activity, unlike OneStore, which shows
 * its payment screen there; the outcome depends only on paid and on whether the product is already
 * owned.
 */
public class PurchaseClient {
    public static final class ResponseCode {
        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;
        public static final int RESULT_ITEM_ALREADY_OWNED = 7;
        public static final int RESULT_ITEM_NOT_OWNED = 8;
        public static final int ERROR_SERVICE_DISCONNECTED = 1007;
    }

    /** The store's products on sale. */
    public static final List<ProductDetail> products = new CopyOnWriteArrayList<>();
    /** The purchases the device's OneStore account owns. */
    public static final List<PurchaseData> purchases = new CopyOnWriteArrayList<>();
    /** The market code of the account's OneStore. */
    public static String storeCode = "MKT_ONE";
    /** Set by a test: the user pays in the purchase flow. */
    public static boolean paid = false;

    private static final AtomicInteger orders = new AtomicInteger();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean connected = false;

    private PurchaseClient(Context context, PurchasesUpdatedListener listener) {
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

        public PurchaseClient build() {
            return new PurchaseClient(context, listener);
        }
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        // Connecting always succeeds at once, with or without the OneStore app, unlike OneStore,
        // which first binds to its app's service and can report an error when it can't.
        connected = true;
        main.post(() -> stateListener.onSetupFinished(result(ResponseCode.RESULT_OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        IapResult result = result(ResponseCode.RESULT_OK);
        main.post(() -> storeInfoListener.onStoreInfoResponse(result, connected ? storeCode : null));
    }

    /** Products of the asked ids, of the asked type ("all" for any). */
    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        List<ProductDetail> found = new ArrayList<>();
        for (ProductDetail detail : products)
            if (params.productIds.contains(detail.getProductId()) && ("all".equals(params.productType) || detail.getType().equals(params.productType)))
                found.add(detail);
        IapResult result = result(ResponseCode.RESULT_OK);
        main.post(() -> detailsListener.onProductDetailsResponse(result, connected ? found : null));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<PurchaseData> owned = new ArrayList<>();
        for (PurchaseData purchase : purchases) if (productType.equals(type(purchase.getProductId()))) owned.add(purchase);
        IapResult result = result(ResponseCode.RESULT_OK);
        main.post(() -> responseListener.onPurchasesResponse(result, connected ? owned : null));
    }

    /** Disconnected, the flow does not start; else its end reaches the client's PurchasesUpdatedListener. */
    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        IapResult launched = result(ResponseCode.RESULT_OK);
        if (!connected) return launched;
        PurchaseData old = byToken(params.oldPurchaseToken);
        int code = owned(params.productId) != null ? ResponseCode.RESULT_ITEM_ALREADY_OWNED
                : paid ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED;
        List<PurchaseData> bought = null;
        if (code == ResponseCode.RESULT_OK) {
            if (old != null) purchases.remove(old);
            PurchaseData purchase = newPurchase(params);
            purchases.add(purchase);
            bought = Collections.singletonList(purchase);
        }
        IapResult result = new IapResult(code, code == ResponseCode.RESULT_OK ? "" : code == ResponseCode.RESULT_USER_CANCELED ? "user canceled" : "item already owned");
        List<PurchaseData> updated = bought;
        main.post(() -> listener.onPurchasesUpdated(result, updated));
        return launched;
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        PurchaseData purchase = byToken(params.purchaseData.getPurchaseToken());
        if (connected && purchase != null) purchases.remove(purchase);
        IapResult result = result(purchase == null ? ResponseCode.RESULT_ITEM_NOT_OWNED : ResponseCode.RESULT_OK);
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseData));
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        PurchaseData purchase = byToken(params.purchaseData.getPurchaseToken());
        PurchaseData acknowledged = purchase;
        if (connected && purchase != null) {
            acknowledged = signed(purchase.getOriginalJson(), json -> json.put("acknowledgeState", 1));
            purchases.set(purchases.indexOf(purchase), acknowledged);
        }
        IapResult result = result(purchase == null ? ResponseCode.RESULT_ITEM_NOT_OWNED : ResponseCode.RESULT_OK);
        PurchaseData answered = acknowledged;
        main.post(() -> acknowledgeListener.onAcknowledgeResponse(result, answered));
    }

    private IapResult result(int code) {
        return connected ? new IapResult(code, "") : new IapResult(ResponseCode.ERROR_SERVICE_DISCONNECTED, "Service disconnected");
    }

    /** A purchase as OneStore records it: its JSON and that JSON's signature (a digest here, no key). */
    private PurchaseData newPurchase(PurchaseFlowParams params) {
        return signed("{}", json -> json
                .put("orderId", "ONESTORE-" + orders.incrementAndGet())
                .put("packageName", context.getPackageName())
                .put("productId", params.productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("developerPayload", params.developerPayload)
                .put("gameUserId", params.gameUserId)
                .put("purchaseState", 0)
                .put("recurringState", "inapp".equals(params.productType) ? -1 : 0)
                .put("acknowledgeState", 0));
    }

    private interface Change {
        JSONObject apply(JSONObject json) throws JSONException;
    }

    private static PurchaseData signed(String from, Change change) {
        try {
            String json = change.apply(new JSONObject(from)).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            // A check of this signature against the app's OneStore public key, which real OneStore
            // signatures pass, fails here.
            return new PurchaseData(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String type(String productId) {
        for (ProductDetail detail : products) if (detail.getProductId().equals(productId)) return detail.getType();
        return "inapp";
    }

    private static PurchaseData owned(String productId) {
        for (PurchaseData purchase : purchases) if (purchase.getProductId().equals(productId)) return purchase;
        return null;
    }

    private static PurchaseData byToken(String token) {
        for (PurchaseData purchase : purchases) if (purchase.getPurchaseToken().equals(token)) return purchase;
        return null;
    }
}
