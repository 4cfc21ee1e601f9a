package com.facebook.ads.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class z extends p {
    private static final String TAG = z.class.getSimpleName();
    private final hg adParamsHelper;
    private final ln adWebView;
    private y activationConfig;
    private boolean isActivated;

    public z(Context context, hg adParamsHelper, ln adWebView, ss adsSettings, q adEventListener) {
        super(context, adEventListener, adsSettings);
        this.isActivated = false;
        this.adParamsHelper = adParamsHelper;
        this.adWebView = adWebView;
    }

    public void a(y activationConfig) {
        this.activationConfig = activationConfig;
    }

    @Override
    protected void a(Map<String, String> map) {
        // Nothing is added to the map when there is no config or its client token is empty.
        if (this.activationConfig != null && !TextUtils.isEmpty(this.activationConfig.getClientToken())) {
            this.adParamsHelper.a(this.activationConfig.getClientToken(), map);
        }
    }

    /**
     * Runs at most once per instance: isActivated is set before the post, so a later call does
     * nothing even if the script never loads. With no activation config yet, isActivated stays false
     * and a later call can retry.
     */
    public synchronized void b() {
        if (!this.isActivated) {
            if (this.activationConfig != null) {
                this.isActivated = true;
                if (!(this.adWebView == null || TextUtils.isEmpty(this.activationConfig.d()))) {
                    this.adWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs on the web view's own thread at run time, because the
                            // view can be destroyed between posting and running.
                            if (z.this.adWebView.c()) {
                                Log.w(z.TAG, "Webview already destroyed, cannot activate");
                            } else {
                                z.this.adWebView.loadUrl("javascript:" + z.this.activationConfig.d());
                            }
                        }
                    });
                }
            }
        }
    }
}
