/*
 * Supplies the user identity for the SDK: a random UUID persisted in the SDK's shared preferences,
 * plus the advertising ID and its limit-tracking flag. The constructor starts the advertising-ID
 * lookup, which runs in the background when Google Play services are available and otherwise
 * reuses the UUID. Turning personalisation off makes isAdLimited true whatever the device setting
 * is.
 */
package com.telratro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;

public class WazzUserInfo {
    private boolean isPersonalizedEnabled = true;
    private Context context = null;
    private String uuid = null;
    private String gaid = null;
    private boolean adLimited = false;
    private boolean gaidPending = false;

    public WazzUserInfo(Context context, boolean isPersonalizedEnabled) {
        this.isPersonalizedEnabled = isPersonalizedEnabled;
        this.context = context;
        requestGaid();
    }

    public String getUserId() {
        // Loaded once from preferences, or generated and saved when none is stored, then cached,
        // so the same ID survives restarts.
        if (uuid == null) {
            uuid = getSavedToPrefsId();
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                saveUserIdToPrefs(uuid);
            }
        }
        return uuid;
    }

    public boolean isAdLimited() {
        return adLimited || !isPersonalizedEnabled;
    }

    public String getUserAdvertisingId() {
        // Null until the background lookup finishes, and stays null if that lookup fails.
        return gaid;
    }

    private String getSavedToPrefsId() {
        SharedPreferences preferences = context.getSharedPreferences(WazzApplicationInstance.USER_PREFS, 0);
        return preferences.getString(WazzApplicationInstance.USER_KEY, null);
    }

    private void saveUserIdToPrefs(String uuid) {
        SharedPreferences preferences = context.getSharedPreferences(WazzApplicationInstance.USER_PREFS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(WazzApplicationInstance.USER_KEY, uuid);
        editor.apply();
    }

    private void setAdLimited(boolean limit) {
        adLimited = limit || !isPersonalizedEnabled;
    }

    private void setGaid(String gaid) {
        this.gaid = gaid;
    }

    private void requestGaid() {
        // gaidPending is never cleared, so an instance starts at most one background lookup.
        if (gaidPending) return;

        final Context appContext = context.getApplicationContext();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
            AsyncTask<Void, Void, String> gaidTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                        // Runs on the background thread; any failure marks the user as limited and
                        // leaves gaid null.
                        setAdLimited(adInfo.isLimitAdTrackingEnabled());
                        return adInfo.getId();

                    } catch (Exception e) {
                        e.printStackTrace();
                        setAdLimited(true);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String advertisingId) {
                    // onPostExecute runs on the main thread, so gaid is set there once the lookup
                    // completes.
                    setGaid(advertisingId);
                }
            };
            gaidPending = true;
            gaidTask.execute();
        } else {
            // Without Play services, the persistent UUID is used as the advertising ID.
            setGaid(getUserId());
        }
    }

    public String getInfo() {
        return "User Id: " + getUserId() +
        "\nAdv id: " + getUserAdvertisingId() +
        "\nLimit Adv id: " + isAdLimited();
    }
}
