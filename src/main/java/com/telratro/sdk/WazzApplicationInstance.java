/*
 * Backs the static WazzApplication facade: it holds the SDK state and forwards interstitial,
 * see-also and event calls to WazzAdvertising and Service. init must run first, and until it sets
 * isInited the loading calls only log and return. See-also loading goes through the
 * WazzAdvertising created by loadInterstitial, so loadInterstitial must have been called before
 * loadSeeAlso does anything. Results come back through the AdCloseDelegate and SeeAlsoReceiver
 * callbacks this class implements. These relay them to a Java listener and, when a game object and
 * method name were given, to Unity through UnitySendMessage.
 */
package com.telratro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.telratro.sdk.advertising.AdCloseDelegate;
import com.telratro.sdk.advertising.SeeAlsoReceiver;
import com.telratro.sdk.api.CustomEvent;
import com.telratro.sdk.api.Event;
import com.telratro.sdk.api.Service;
import com.telratro.sdk.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WazzApplicationInstance implements AdCloseDelegate, SeeAlsoReceiver {
    private static final String LOG_TAG = "WazzSdk";
    public static final String USER_PREFS = "sdK_wazz_preferences";
    public static final String USER_KEY = "uniqueUserId";
    public static final String INSTALL_KEY = "install_event_sent";

    private Context context;
    private boolean isInited = false;
    private boolean isDebug = false;
    private String sdkKey = null;
    private WazzUserInfo userInfo = null;

    private WazzAdvertising wazzAdvertising;
    private String interstitialClosedGameObject;
    private String interstitialClosedCallbackMethod;
    private AdCloseDelegate onInterstitialClosed;
    private SeeAlsoReceiver onSeeAlsoReceived;
    private String seeAlsoGameObject;
    private String seeAlsoCallbackMethod;
    private String seeAlsoData;
    private Runnable seeAlsoAction;

    public WazzApplicationInstance(Context context) {
        this.context = context;
    }

    public void init(String sdkKey, Boolean isDebug, boolean isPersonalizedEnabled) {
        this.sdkKey = sdkKey;
        this.isDebug = isDebug;
        // Debug mode skips the signing-certificate check. Otherwise an unrecognised signature
        // leaves the instance uninitialised, and the early return below keeps userInfo null, so
        // getUser returns null.
        this.isInited = isDebug || !WazzChecker.isWrongAppSignature(context);

        if (!this.isInited) {
            Log.e(LOG_TAG, "Wrong apk.");
            return;
        }

        Log.d(LOG_TAG, "isDebug: " + isDebug + ", isPersonalizedEnabled: " + isPersonalizedEnabled);

        userInfo = new WazzUserInfo(context, isPersonalizedEnabled);

        Context appContext = context.getApplicationContext();

        try {
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;

            // The manifest value "TelratroSDKLocale" overrides the device language when present.
            String language = metaData.getString("TelratroSDKLocale");

            // Country comes from the network first and falls back to the configured locale's
            // country when that is empty.
            String country = Tools.getCountryFromNetwork(context);
            if (TextUtils.isEmpty(country)) {
                country = appContext.getResources().getConfiguration().locale.getCountry();
            }
            if (language == null)
                language = Locale.getDefault().getLanguage();

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionNumber = pInfo.versionCode;

            Service.getInstance().init(sdkKey, context.getPackageName(), language, country, versionNumber, userInfo);

            Event event = new Event(Event.Type.APP_LOAD);
            Service.getInstance().addEvent(event);

            Log.d(LOG_TAG, "TelratroSDK inited");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        SharedPreferences storage = context.getSharedPreferences(USER_PREFS, 0);
        // The flag is written before the event is queued, so APP_INSTALL is added only on an init
        // where the stored flag is still absent, even across restarts.
        if (!storage.getBoolean(INSTALL_KEY, false)) {
            SharedPreferences.Editor editor = storage.edit();
            editor.putBoolean(INSTALL_KEY, true);
            editor.apply();

            Event event = new Event(Event.Type.APP_INSTALL);
            Service.getInstance().addEvent(event);
        }
    }

    public void loadInterstitial() {
        if (!isInited) {
            Log.d(LOG_TAG, "Please init SDK before loading Ad.");
            return;
        }
        // Created once and then reused; the cast requires the context passed to the constructor to
        // be an Activity.
        if (wazzAdvertising == null)
            wazzAdvertising = new WazzAdvertising((Activity) context);

        wazzAdvertising.loadAd(true);
    }

    public boolean isInterstitialLoaded() {
        // Stays false until loadInterstitial has run at least once.
        if (wazzAdvertising == null) return false;
        return wazzAdvertising.isAdReady();
    }

    public void showInterstitial(String gameObject, String callback) {
        // Does nothing until loadInterstitial has created wazzAdvertising. The Unity target is
        // stored before showing so onAdClosed can reach it.
        if (wazzAdvertising == null) return;
        this.interstitialClosedGameObject = gameObject;
        this.interstitialClosedCallbackMethod = callback;
        wazzAdvertising.showAd(this);
    }

    @Override
    public Context getContext() {
        return context;
    }

    public boolean isInited() {
        return isInited;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getUser() {
        return (userInfo != null) ? userInfo.getInfo() : null;
    }

    public void loadSeeAlso(String gameObject, String callback) {
        seeAlsoGameObject = gameObject;
        seeAlsoCallbackMethod = callback;
        loadSeeAlso();
    }

    public void loadSeeAlso(SeeAlsoReceiver receiver) {
        onSeeAlsoReceived = receiver;
        loadSeeAlso();
    }

    private void loadSeeAlso() {
        if (!isInited) {
            Log.d(LOG_TAG, "Please init SDK before loading Ad.");
            return;
        }

        // Returns silently before loadInterstitial, but the receiver or Unity target the caller
        // stored stays in place for a later call.
        if (wazzAdvertising == null) return;
        wazzAdvertising.loadSeeAlso(this);
    }

    public void onSeeAlsoClick() {
        // seeAlsoAction is null until onSeeAlsoReceived has run, so a click before that does
        // nothing; the action runs on the UI thread.
        if (seeAlsoAction != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WazzApplicationInstance.this.seeAlsoAction.run();
                }
            });
        }
    }

    public String getSeeAlsoJson() {
        return seeAlsoData;
    }

    @Override
    public void onSeeAlsoReceived(String text, Bitmap icon, Runnable action) {
        if (onSeeAlsoReceived != null) onSeeAlsoReceived.onSeeAlsoReceived(text, icon, action);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The icon is encoded as PNG, where the quality argument has no effect, and then as
        // Base64, so it can travel inside the JSON string sent to Unity.
        icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        String iconString = Base64.encodeToString(byteArray, Base64.DEFAULT);

        JSONObject js = new JSONObject();

        try {
            js.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            js.put("image", iconString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reset first so that a serialisation failure leaves null rather than the previous
        // see-also data.
        seeAlsoData = null;

        try {
            seeAlsoData = js.toString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        seeAlsoAction = action;

        if (seeAlsoGameObject != null && seeAlsoCallbackMethod != null) {
            UnityPlayer.UnitySendMessage( seeAlsoGameObject, seeAlsoCallbackMethod, seeAlsoData);
        }
    }

    @Override
    public void onAdClosed() {
        // Forwards the close to the Java delegate, then sends "ad_closed" to the stored Unity game
        // object method when both names are set.
        if (onInterstitialClosed != null) onInterstitialClosed.onAdClosed();
        if (interstitialClosedGameObject != null && interstitialClosedCallbackMethod != null) {
            UnityPlayer.UnitySendMessage( interstitialClosedGameObject, interstitialClosedCallbackMethod, "ad_closed");
        }
    }

    public void logEvent(String ... tags) {
        // All tags go into one CustomEvent that is queued on Service.
        Service.getInstance().addEvent(new CustomEvent(tags));
    }
}
