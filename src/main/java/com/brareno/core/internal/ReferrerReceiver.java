package com.brareno.core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the INSTALL_REFERRER broadcast's referrer until PPImpl sends it. A referrer from an invitation
 * (utm_campaign=invitation) goes to its own store, sent after login.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        String store = referrer.contains("utm_campaign=invitation") ? "referrer_shared_preference_for_invitation"
                : "referrer_shared_preference";
        context.getSharedPreferences(store, Context.MODE_PRIVATE).edit()
                .putString("referrer", referrer)
                .putString("timestamp", Long.toString(System.currentTimeMillis()))
                .commit();
    }
}
