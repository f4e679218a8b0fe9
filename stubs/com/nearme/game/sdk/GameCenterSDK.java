/*
 * Stand-in for com.nearme.game.sdk.GameCenterSDK (the OPPO game centre SDK, which Maven here can't serve).
 * ssoid is the OPPO account signed in on the device, set by a test or the host (null = none: the token call
 * fails). A payment ends cancelled (1004) unless a test sets paid; a paid one is kept in orders. Every answer
 * comes on the main thread.
 */
package com.nearme.game.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameCenterSDK {
    public static final int CODE_CANCEL = 1004;
    public static final int CODE_NOT_SIGNED_IN = 1010;

    /** Set by a test or the host: the signed-in OPPO account's ssoid. */
    public static String ssoid = null;
    /** Set by a test: the user pays. */
    public static boolean paid = false;
    /** The paid orders, oldest first. */
    public static final List<PayInfo> orders = new CopyOnWriteArrayList<>();

    private static final GameCenterSDK INSTANCE = new GameCenterSDK();
    private final Handler main = new Handler(Looper.getMainLooper());

    private GameCenterSDK() {
    }

    public static GameCenterSDK getInstance() {
        return INSTANCE;
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        String account = ssoid;
        main.post(() -> {
            if (account == null) {
                callback.onFailure("not signed in", CODE_NOT_SIGNED_IN);
                return;
            }
            try {
                callback.onSuccess(new JSONObject().put("token", UUID.randomUUID().toString()).put("ssoid", account).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        boolean pays = paid;
        main.post(() -> {
            if (!pays) {
                callback.onFailure("payment cancelled", CODE_CANCEL);
                return;
            }
            orders.add(payInfo);
            callback.onSuccess("paid " + payInfo.getOrderId());
        });
    }
}
