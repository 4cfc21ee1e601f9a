/*
 * Activity that displays the ad view stored in WazzAdvertising.savedLayout. It closes itself at
 * once when nothing is saved, and while it lives it is published in the static showingInstance,
 * which onDestroy clears.
 */
package com.telratro.sdk.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telratro.sdk.WazzAdvertising;

public class TelratroInterstitialActivity extends Activity {

    private static final String LOG_TAG = "WazzAdvertising";

    /**
     * Null whenever no instance has passed onCreate with saved data.
     */
    public static TelratroInterstitialActivity showingInstance = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(WazzAdvertising.savedLayout == null) {
            Log.e(LOG_TAG, "No advertisment data");
            finish();
            return;
        }
        showingInstance = this;
        setContentView(WazzAdvertising.savedLayout.getView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        showingInstance = null;
        Log.d(LOG_TAG, "WazzAd activity destroy");
    }
}
