// Stand-in for the ad SDK's ad web view: a WebView that tells whether it has been destroyed.
package com.facebook.ads.internal;

import android.content.Context;
import android.webkit.WebView;

public class ln extends WebView {
    private boolean destroyed;

    public ln(Context context) {
        super(context);
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }

    public boolean c() {
        return destroyed;
    }
}
