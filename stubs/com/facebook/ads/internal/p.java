// Stand-in for the ad SDK's base ad controller that z builds on: it holds the context, the
// listener and the settings, and lets a subclass add its own request parameters.
package com.facebook.ads.internal;

import android.content.Context;

import java.util.Map;

public abstract class p {
    protected final Context context;
    protected final q listener;
    protected final ss settings;

    public p(Context context, q listener, ss settings) {
        this.context = context;
        this.listener = listener;
        this.settings = settings;
    }

    protected abstract void a(Map<String, String> params);
}
