/*
 * Stand-in for Adjust's install-referrer receiver (com.adjust.sdk:adjust-android, v4 API): hands the intent's
 * referrer to Adjust.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Adjust.referrer = intent.getStringExtra("referrer");
    }
}
