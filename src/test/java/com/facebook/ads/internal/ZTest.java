/*
 * Robolectric tests that give a z a view whose loadUrl only records URLs. They then check which
 * URLs reach the view and what lands in a parameter map. The view is made an activity's content
 * first, so work posted to it runs when the main looper idles.
 */
package com.facebook.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every URL handed to the view, in order. The overriding loadUrl never calls super, so nothing
     * is actually loaded.
     */
    private final List<String> loaded = new ArrayList<>();
    private final ln webView = new ln(context) {
        @Override
        public void loadUrl(String url) {
            loaded.add(url);
        }
    };

    @Before
    public void showWebView() {
        // A view runs what is posted to it once it is attached to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(webView);
    }

    @Test
    public void activationScriptLoadsOnceAndNeverIntoADestroyedView() {
        z ad = new z(context, new hg(), webView, new ss(), null);
        ad.b();
        ad.a(new y("token", "activate();"));
        ad.b();
        ad.b();
        // Posted work runs only here, so the three b() calls, made before and after a(), are
        // judged together. Exactly one URL must arrive: the script with "javascript:" in front.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded.size());
        assertEquals("javascript:activate();", loaded.get(0));

        z late = new z(context, new hg(), webView, new ss(), null);
        late.a(new y("token", "activate();"));
        late.b();
        // The view is destroyed before the looper idles, so the load posted by late.b() must not
        // reach loadUrl, and the count stays at 1.
        webView.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded.size());
    }

    @Test
    public void requestParamsGetTheClientTokenOnlyWhenThereIsOne() {
        z ad = new z(context, new hg(), webView, new ss(), null);
        Map<String, String> params = new HashMap<>();
        ad.a(params);
        // An empty token counts as none, so the map must still be empty after this.
        ad.a(new y("", "activate();"));
        ad.a(params);
        assertTrue(params.isEmpty());

        ad.a(new y("token", "activate();"));
        ad.a(params);
        assertTrue(params.containsValue("token"));
    }
}
