package com.facebook.ads.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class z extends p {
    private static final String c = z.class.getSimpleName();
    private final hg e;
    private final ln d;
    private y f;
    private boolean g;

    public z(Context context, hg adParamsHelper, ln adWebView, ss adsSettings, q adEventListener) {
        super(context, adEventListener, adsSettings);
        this.g = false;
        this.e = adParamsHelper;
        this.d = adWebView;
    }

    public void a(y activationConfig) {
        this.f = activationConfig;
    }

    @Override
    protected void a(Map<String, String> map) {
        // Nothing is added to the map when there is no config or its client token is empty.
        if (this.f != null && !TextUtils.isEmpty(this.f.getClientToken())) {
            this.e.a(this.f.getClientToken(), map);
        }
    }

    /**
     * Runs at most once per instance: g is set before the post, so a later call does nothing even
     * if the script never loads. With no activation config yet, g stays false and a later call can
     * retry.
     */
    public synchronized void b() {
        if (!this.g) {
            if (this.f != null) {
                this.g = true;
                if (!(this.d == null || TextUtils.isEmpty(this.f.d()))) {
                    this.d.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs on the web view's own thread at run time, because the
                            // view can be destroyed between posting and running.
                            if (z.this.d.c()) {
                                Log.w(z.c, "Webview already destroyed, cannot activate");
                            } else {
                                z.this.d.loadUrl("javascript:" + z.this.f.d());
                            }
                        }
                    });
                }
            }
        }
    }
}
