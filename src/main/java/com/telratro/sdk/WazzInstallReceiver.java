/*
 * Records the install referrer from the Play Store INSTALL_REFERRER broadcast in shared
 * preferences, keeping the latest value received.
 */
package com.telratro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class WazzInstallReceiver extends BroadcastReceiver {
    public final String REFERRER_PREFS = "reffererPrefs";
    public final String REFERRER_KEY = "refferer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            // A missing or empty referrer is stored as "empty", and commit writes synchronously
            // before onReceive returns.
            if (referrer == null || referrer.length() == 0) referrer = "empty";

            SharedPreferences.Editor editor = context.getSharedPreferences(REFERRER_PREFS, 0).edit();
            editor.putString(REFERRER_KEY, referrer);
            editor.commit();
        }
    }
}
