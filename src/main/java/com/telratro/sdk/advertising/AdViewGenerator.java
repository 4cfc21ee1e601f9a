/*
 * Builds the layout object for one ad from its JSON description: reads "type", picks the matching
 * AbstractLayout subclass, gives it the ad data and preloads its view; any failure is logged and
 * yields null.
 */
package com.telratro.sdk.advertising;

import android.util.Log;

import com.telratro.sdk.WazzAdvertising;
import com.telratro.sdk.advertising.layout.AbstractLayout;
import com.telratro.sdk.advertising.layout.DefaultLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AdViewGenerator {
    private static final String LOG_TAG = "WazzAdvertising";

    public static AbstractLayout getLayout(JSONObject ad, WazzAdvertising parent) {
        try {
            String type = ad.getString("type");
            AbstractLayout layout;
            switch (type) {
                case "default": layout = new DefaultLayout(parent); break;
                // Any type other than "default" is thrown as a plain Exception carrying the type,
                // which the second catch logs as unknown.
                default: throw new Exception(type);
            }

            layout.setData(ad);
            layout.preloadView();
            return layout;
        } catch(JSONException e) {
            Log.e(LOG_TAG, "Unable to build ad view: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unknown ad type: " + e.getMessage());
        }

        // Reached after either catch, so callers must handle a null layout.
        return null;
    }
}
