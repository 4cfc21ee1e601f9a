/*
 * Base for ad layouts, holding the owning WazzAdvertising and the ad JSON. AdViewGenerator calls
 * setData before preloadView, so subclasses can read adInfo while building; getView then supplies
 * the view to show.
 */
package com.telratro.sdk.advertising.layout;

import android.view.View;

import com.telratro.sdk.WazzAdvertising;

import org.json.JSONObject;

public abstract class AbstractLayout {

    protected WazzAdvertising wazzAdvertising;

    public AbstractLayout(WazzAdvertising wazzAdvertising) {
        this.wazzAdvertising = wazzAdvertising;
    }

    protected JSONObject adInfo;

    public void setWazzAdvertising(WazzAdvertising wazzAdvertising) {
        this.wazzAdvertising = wazzAdvertising;
    }

    public void setData(JSONObject adInfo) {
        this.adInfo = adInfo;
    }

    public abstract View getView();

    public abstract void preloadView();
}
