/*
 * Stand-in for Singular's install-referrer receiver (com.singular.sdk:singular_sdk): hands the intent's referrer
 * to Singular.
 */
package com.singular.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingularInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Singular.referrer = intent.getStringExtra("referrer");
    }
}
