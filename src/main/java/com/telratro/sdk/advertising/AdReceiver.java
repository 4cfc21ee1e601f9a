/*
 * Callback contract that receives the JSON description of one ad.
 */
package com.telratro.sdk.advertising;

import org.json.JSONObject;

public interface AdReceiver {
    void onAdReceived(JSONObject response);
}
