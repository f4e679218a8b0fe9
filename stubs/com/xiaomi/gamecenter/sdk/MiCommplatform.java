/*
 * Stand-in for com.xiaomi.gamecenter.sdk.MiCommplatform (the Xiaomi game centre SDK, which Maven here can't
 * serve). signedInUid is the Mi account signed in on the device, set by a test or the host (null = none: a
 * payment fails). A payment ends cancelled unless a test sets paid; a paid one is kept in orders. Every answer
 * comes on the main thread.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MiCommplatform {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CANCEL = -18004;
    public static final int CODE_NOT_SIGNED_IN = -102;

    /** Set by a test or the host: the signed-in Mi account's uid. */
    public static String signedInUid = null;
    /** Set by a test: the user pays. */
    public static boolean paid = false;
    /** The paid orders, oldest first. */
    public static final List<MiBuyInfo> orders = new CopyOnWriteArrayList<>();

    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private final Handler main = new Handler(Looper.getMainLooper());

    private MiCommplatform() {
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void miUniPay(Activity activity, MiBuyInfo miBuyInfo, OnPayProcessListener listener) {
        int code = signedInUid == null ? CODE_NOT_SIGNED_IN : paid ? CODE_SUCCESS : CODE_CANCEL;
        main.post(() -> {
            if (code == CODE_SUCCESS) orders.add(miBuyInfo);
            listener.finishPayProcess(code);
        });
    }
}
