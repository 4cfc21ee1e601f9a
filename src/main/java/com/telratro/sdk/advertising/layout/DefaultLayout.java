/*
 * Renders an ad as an HTML template in a WebView centred over a translucent full-screen overlay.
 * getView builds the view and caches it per WazzAdvertising owner; the WebView is sized to the
 * aspect ratio from the ad data, the template receives that width and height in dp, and a
 * JavaScript bridge named "app" lets the page close the ad or open its store link. Each close path
 * calls closeAd or removeAd on the owner and then loadAd to fetch the next ad.
 */
package com.telratro.sdk.advertising.layout;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telratro.sdk.R;
import com.telratro.sdk.WazzAdvertising;
import com.telratro.sdk.api.Event;
import com.telratro.sdk.api.Service;

public class DefaultLayout extends AbstractLayout {

    private static final String LOG_TAG = "WazzAdvertising";

    private WebView webView;
    private View cachedView;
    private WazzAdvertising cachedWazzAdvertising;
    /**
     * Set on the first openLink call so the click event and link opening happen at most once per
     * layout instance.
     */
    private boolean isClicked = false;

    public DefaultLayout(WazzAdvertising wazzAdvertising) {
        super(wazzAdvertising);
    }

    @Override
    public void preloadView() {
        // Builds the view ahead of display when nothing is cached or the owner has changed since
        // the last build.
        if(cachedWazzAdvertising != wazzAdvertising || cachedView == null) {
            cachedWazzAdvertising = wazzAdvertising;
            cachedView = this.getView();
        }
    }

    public View getView() {
        // Called directly, the cached view is reused only while it was built for the current
        // owner; a different owner set through setWazzAdvertising makes it build a new view.
        if(cachedWazzAdvertising == wazzAdvertising && cachedView != null)
            return cachedView;

        cachedWazzAdvertising = wazzAdvertising;

        float sizeMultiplier;
        DisplayMetrics metrics = new DisplayMetrics();
        wazzAdvertising.getContext().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final RelativeLayout layout = new RelativeLayout(wazzAdvertising.getContext()) {
            // Back key release is handled before the input method sees it: the ad is closed, the
            // next one requested, and the event consumed.
            public boolean dispatchKeyEventPreIme(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    wazzAdvertising.closeAd();
                    wazzAdvertising.loadAd();
                    return true;
                }

                return super.dispatchKeyEventPreIme(event);
            }
        };

        webView = new WebView(wazzAdvertising.getContext());

        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // An empty click listener still makes the overlay clickable, so taps outside the WebView
        // are consumed by it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        l.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        l.setMargins(0, 0, 0, 0);
        // The same params object is resized below, so the computed width and height take effect
        // when the view is added.
        webView.setLayoutParams(l);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Target width-to-height ratio of the ad; 1.5 unless the ad data has a numeric
        // size_multiplier.
        double defaultSizeMultiplier = 1.5;
        try {
            defaultSizeMultiplier = adInfo.getDouble("size_multiplier");
        } catch (Exception ignored) {
        }

        if (wazzAdvertising.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Fits the largest box of that ratio on screen. With ratio 1.5: a 1080x1920 screen
            // gives 0.5625, below 1.5, so width 1080 and height round(1080/1.5)=720; a 1920x1080
            // screen gives about 1.78, so height 1080 and width round(1080*1.5)=1620.
            sizeMultiplier = metrics.widthPixels / (float) metrics.heightPixels;
            if (sizeMultiplier < defaultSizeMultiplier) {
                l.height = (int) Math.round(metrics.widthPixels / defaultSizeMultiplier);
                l.width = metrics.widthPixels;
            } else {
                l.height = metrics.heightPixels;
                l.width = (int) Math.round(metrics.heightPixels * defaultSizeMultiplier);
            }
        } else {
            // Same computation as the portrait branch.
            sizeMultiplier = metrics.widthPixels / (float) metrics.heightPixels;
            if (sizeMultiplier < defaultSizeMultiplier) {
                l.height = (int) Math.round(metrics.widthPixels / defaultSizeMultiplier);
                l.width = metrics.widthPixels;
            } else {
                l.height = metrics.heightPixels;
                l.width = (int) Math.round(metrics.heightPixels * defaultSizeMultiplier);
            }
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setPadding(0, 0, 0, 0);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming move events stops the WebView from scrolling while taps still reach
                // the page.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        String template = "";
        try {
            template = adInfo.getString("template");
            // Placeholders receive the size in density-independent pixels, e.g. 1080 px at density
            // 3.0 becomes 360; a missing template leaves an empty page.
            template = template.replace("%width%", String.valueOf(Math.round(l.width / metrics.density)));
            template = template.replace("%height%", String.valueOf(Math.round(l.height / metrics.density)));
        } catch (Exception ignored) {
        }

        Log.d(LOG_TAG, "Set sizes: " + l.width + "x" + l.height + ", sizeMultiplier=" + defaultSizeMultiplier + ", screen=" + metrics.widthPixels + "x" + metrics.heightPixels + " dest=" + metrics.density);

        webView.loadData(template, "text/html; charset=utf-8", "utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the methods of JavascriptInterface below through the global name
        // "app".
        webView.addJavascriptInterface(new JavascriptInterface(), "app");

        // Semi-transparent black backdrop behind the ad.
        layout.setBackgroundColor(0x77000000);
        layout.addView(webView);
        layout.setPadding(0, 0, 0, 0);
        layout.setId(R.id.adViewId);

        cachedView = layout;
        return cachedView;
    }

    public class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void closeAd() {
            wazzAdvertising.closeAd();
            wazzAdvertising.loadAd();
        }

        @android.webkit.JavascriptInterface
        public void openLink() {
            String packageName = null;
            // Only the first call records the click and opens a link; later calls just remove the
            // ad and request another.
            if (!isClicked) {
                try {
                    Event clickEvent = new Event(Event.Type.AD_BUTTON_CLICK);
                    clickEvent.details.put("button_code", "yes");
                    clickEvent.details.put("ad_id", adInfo.getInt("id"));
                    Service.getInstance().addEvent(clickEvent);
                } catch (Exception ignore) {
                }

                // Set even when the click event failed to queue.
                isClicked = true;

                try {
                    Log.e(LOG_TAG, adInfo.toString());
                    // Read before the link check, so an ad without app.package_id opens nothing
                    // even when it has a link; the error is only logged.
                    packageName = adInfo.getJSONObject("app").getString("package_id");
                    Integer adId = Integer.valueOf(adInfo.getInt("id"));
                    if (adInfo.has("link")) {
                        wazzAdvertising.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getString("link")))
                        );
                    } else {
                        wazzAdvertising.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                        );
                    }
                } catch (ActivityNotFoundException anfe) {
                    wazzAdvertising.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName))
                    );
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Click error " + e.getMessage());
                }
            }

            // Runs on every call, clicked or not.
            wazzAdvertising.removeAd();
            wazzAdvertising.loadAd();
        }
    }
}
