/*
 * Stand-in for com.vivo.unionsdk.open.VivoUnionSDK (the vivo union SDK, which Maven here can't serve). A payment
 * ends cancelled (-1) unless a test sets paid; a paid one is kept in orders (and its pay info in payments). An
 * order stays missed until reportOrderComplete names its transNo (completed keeps the reorder flag it was
 * reported with); queryMissOrderResult hands the missed ones to the registered handler. A test puts in orders an
 * order paid in an earlier run. Every answer comes on the main thread.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VivoUnionSDK {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CANCEL = -1;

    /** Set by a test: the user pays. */
    public static boolean paid = false;
    /** The paid orders, oldest first, and what each was paid with. */
    public static final List<OrderResultInfo> orders = new CopyOnWriteArrayList<>();
    public static final List<VivoPayInfo> payments = new CopyOnWriteArrayList<>();
    /** transNo of each order reported complete, with the reorder flag of the report. */
    public static final Map<String, Boolean> completed = new ConcurrentHashMap<>();

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static MissOrderEventHandler missOrderEventHandler;

    private VivoUnionSDK() {
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderEventHandler = handler;
    }

    /** The player's paid orders not yet reported complete go to the registered handler. */
    public static void queryMissOrderResult(String openId) {
        List<OrderResultInfo> missed = new ArrayList<>();
        for (OrderResultInfo order : orders) if (!completed.containsKey(order.getTransNo())) missed.add(order);
        MissOrderEventHandler handler = missOrderEventHandler;
        if (handler != null) main.post(() -> handler.process(missed));
    }

    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        boolean pays = paid;
        main.post(() -> {
            if (!pays) {
                callback.onVivoPayResult(CODE_CANCEL, new OrderResultInfo(payInfo.getCpOrderNumber(), null));
                return;
            }
            OrderResultInfo order = new OrderResultInfo(payInfo.getCpOrderNumber(), UUID.randomUUID().toString().replace("-", ""));
            orders.add(order);
            payments.add(payInfo);
            callback.onVivoPayResult(CODE_SUCCESS, order);
        });
    }

    public static void reportOrderComplete(String transNo, boolean isReOrder) {
        completed.put(transNo, isReOrder);
    }
}
