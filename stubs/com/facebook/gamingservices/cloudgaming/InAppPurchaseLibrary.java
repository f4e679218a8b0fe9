/*
 * Stand-in for com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary (Facebook gaming services, an AAR that
 * Maven here can't put on the class path). The cloud game's store lives in static state: its catalog (catalog, one
 * JSON object a product: productID, title, description, price, priceAmount, priceCurrencyCode) and the player's
 * purchases not consumed yet (purchases). A purchase ends with error 2581004 (user canceled) unless a test sets
 * paid; a paid one adds a purchase. A product off the catalog, or a token of no purchase, is error 2581006 (invalid
 * param). Consuming drops a purchase. Answers come on the main thread.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseLibrary {
    /** The cloud game's products. */
    public static final List<JSONObject> catalog = new CopyOnWriteArrayList<>();
    /** The player's purchases not consumed yet. */
    public static final List<JSONObject> purchases = new CopyOnWriteArrayList<>();
    /** Set by a test: the player pays in the purchase dialog. */
    public static boolean paid = false;

    private static final int USER_CANCELED = 2581004;
    private static final int INVALID_PARAM = 2581006;
    private static final AtomicInteger payments = new AtomicInteger();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void onReady(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(new JSONObject(), null, null));
    }

    public static void getCatalog(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(null, new JSONArray(catalog), null));
    }

    public static void getPurchases(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(null, new JSONArray(purchases), null));
    }

    /** parameters: productID, developerPayload. */
    public static void purchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        String productID = parameters.optString("productID");
        boolean onCatalog = false;
        for (JSONObject product : catalog) onCatalog |= product.optString("productID").equals(productID);
        if (!onCatalog) {
            answer(callback, error(INVALID_PARAM, "Unknown product: " + productID));
        } else if (!paid) {
            answer(callback, error(USER_CANCELED, "User canceled the purchase"));
        } else {
            try {
                JSONObject purchase = new JSONObject()
                        .put("paymentID", String.valueOf(1_000_000 + payments.incrementAndGet()))
                        .put("productID", productID)
                        .put("purchaseTime", System.currentTimeMillis() / 1000)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("developerPayload", parameters.opt("developerPayload"));
                purchases.add(purchase);
                answer(callback, new GraphResponse(purchase, null, null));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** parameters: purchaseToken. */
    public static void consumePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString("purchaseToken").equals(parameters.optString("purchaseToken"))) {
                purchases.remove(purchase);
                answer(callback, new GraphResponse(new JSONObject(), null, null));
                return;
            }
        }
        answer(callback, error(INVALID_PARAM, "No purchase of token " + parameters.optString("purchaseToken")));
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, null, new FacebookRequestError(code, "OAuthException", message));
    }

    private static void answer(DaemonRequest.Callback callback, GraphResponse response) {
        main.post(() -> callback.onCompleted(response));
    }
}
