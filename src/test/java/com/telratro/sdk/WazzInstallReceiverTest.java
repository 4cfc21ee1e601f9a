/*
 * Sends the store's INSTALL_REFERRER broadcast twice and checks what the app's receiver writes
 * under key "refferer" in preferences "reffererPrefs". It must store the referrer extra as given,
 * or "empty" when the intent has none.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WazzInstallReceiverTest {

    @Test
    public void theStoreBroadcastStoresTheReferrerOrEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ski"));
        // Broadcasts reach their receivers only when the main looper runs, so the looper is idled
        // before each read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=ski", context.getSharedPreferences("reffererPrefs", 0).getString("refferer", null));

        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("empty", context.getSharedPreferences("reffererPrefs", 0).getString("refferer", null));
    }
}
