/*
 * Wraps one interstitial ad for an Activity: loadAd asks Service for an ad, Service calls back
 * onAdReceived, which builds a layout on the UI thread and marks the ad ready. showAd then
 * publishes the layout's view and starts TelratroInterstitialActivity, and removeAd or closeAd
 * finish that activity. savedLayout and savedView are static, so every instance shares them.
 * isAdReady also requires enough time to have passed since the last show.
 */
package com.telratro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.telratro.sdk.advertising.AdCloseDelegate;
import com.telratro.sdk.advertising.AdReceiver;
import com.telratro.sdk.advertising.AdViewGenerator;
import com.telratro.sdk.advertising.SeeAlsoReceiver;
import com.telratro.sdk.advertising.TelratroInterstitialActivity;
import com.telratro.sdk.advertising.layout.AbstractLayout;
import com.telratro.sdk.api.Event;
import com.telratro.sdk.api.Service;

import org.json.JSONException;
import org.json.JSONObject;

public class WazzAdvertising implements AdReceiver {
    private static final String LOG_TAG = "WazzAdvertising";

    public static AbstractLayout savedLayout;
    public static View savedView;

    private Activity context;

    private boolean isAdReady = false;
    private JSONObject adInfo;
    private AdCloseDelegate currentAdCloseDelegate;
    private Integer adDisplayCount = 0;
    private long adCreatedTime = 0;

    public WazzAdvertising(Activity context) {
        this.context = context;
        adCreatedTime = System.currentTimeMillis();
    }

    public Activity getContext() {
        return context;
    }

    public void loadAd() {
        Service.getInstance().loadAd(this, context.getResources().getConfiguration().orientation, false);
    }

    public void loadAd(boolean featured) {
        Service.getInstance().loadAd(this, context.getResources().getConfiguration().orientation, featured);
    }

    public void loadSeeAlso(SeeAlsoReceiver seeAlsoReceiver) {
        Service.getInstance().loadSeeAlso(seeAlsoReceiver);
    }

    public void showAd(AdCloseDelegate adCloseDelegate) {
        // The delegate is stored only after showAd() returns, so the removeAd() inside showAd
        // notifies any delegate stored by an earlier call, not this one.
        showAd();
        currentAdCloseDelegate = adCloseDelegate;
    }

    public void showAd() {
        adDisplayCount++;
        adCreatedTime = System.currentTimeMillis();
        // Finishes an interstitial still on screen before a new one starts, and clears isAdReady
        // so the same ad is not reported ready again.
        removeAd();
        if (savedLayout != null) {
            savedLayout.setWazzAdvertising(this);
            savedView = savedLayout.getView();
            savedView.requestFocus();

            try {
                Event e = new Event(Event.Type.AD_IMPRESSION);
                e.details.put("ad_id", adInfo.getInt("id"));
                Service.getInstance().addEvent(e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot send impression stat");
            }

            Intent intent = new Intent(context, TelratroInterstitialActivity.class);
            context.startActivity(intent);
        }
    }

    public void closeAd() {
        removeAd();
        try {
            Event e = new Event(Event.Type.AD_BUTTON_CLICK);
            e.details.put("button_code", "no");
            e.details.put("ad_id", adInfo.getInt("id"));
            Service.getInstance().addEvent(e);
        } catch (Exception e) {

        }
    }

    public void removeAd() {
        isAdReady = false;

        if (TelratroInterstitialActivity.showingInstance != null) {
            TelratroInterstitialActivity.showingInstance.finish();
            TelratroInterstitialActivity.showingInstance = null;
            // The delegate is notified only when an interstitial activity was actually showing.
            if (currentAdCloseDelegate != null) currentAdCloseDelegate.onAdClosed();
        }
    }

    @Override
    public void onAdReceived(final JSONObject adInfo) {
        // adInfo is stored on the calling thread, while the layout is built on the UI thread;
        // isAdReady turns true only if AdViewGenerator returns a layout.
        this.adInfo = adInfo;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                savedLayout = AdViewGenerator.getLayout(adInfo, WazzAdvertising.this);
                if (savedLayout != null) {
                    isAdReady = true;
                }
            }
        });
    }

    public boolean isAdReady() {
        try {
            // Required time in ms is delay * (displayCount * 800 + 1000). With delay 3 that is
            // 3000 ms before the first show, and 3 * 1800 = 5400 ms after one show. A missing or
            // non-integer "delay" falls back to the ready flag alone.
            return isAdReady && getSessionLength() > adInfo.getInt("delay") * (adDisplayCount * 800 + 1000);
        } catch (JSONException e) {
            return isAdReady;
        }
    }

    private long getSessionLength() {
        return System.currentTimeMillis() - adCreatedTime;
    }
}
