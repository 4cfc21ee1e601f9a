package com.telratro.sdk;

import android.app.Activity;

import com.telratro.sdk.advertising.SeeAlsoReceiver;
import com.telratro.sdk.utils.Tools;

/**
 * Static entry point; every call is a no-op, or returns null or false, until init() has created
 * the instance.
 */
public class WazzApplication {
    public static final int SDK_VERSION = 20190325;
    private static WazzApplicationInstance instance;

    /**
     * Only the first call with a non-null activity creates and initialises the instance; later
     * calls ignore their arguments and report the first result.
     */
    public static boolean init(Activity context, String sdkKey, boolean isDebug, boolean isPersonalizedEnabled) {
        if (context == null) return false;
        if (instance == null) {
            instance = new WazzApplicationInstance(context);
            instance.init(sdkKey, isDebug, isPersonalizedEnabled);
        }
        return instance.isInited();
    }

    public static boolean isInited() {
        return instance != null && instance.isInited();
    }

    /**
     * Returns false before init, whatever the signature is.
     */
    public static boolean isWrongAppSignature() {
        return instance != null && WazzChecker.isWrongAppSignature(instance.getContext());
    }

    public static void loadInterstitial() {
        if (instance != null) instance.loadInterstitial();
    }

    public static boolean isInterstitialLoaded() {
        return instance != null && instance.isInterstitialLoaded();
    }

    // Attention! You should not use any data from Ads until it is showed.
    // When you need an interstitial for display you should:
    // 1) Reset you game state
    // 2) Stop playing background music and disable you prev ads audio subsystems.
    // 3) Run ad display
    // 4) on adCloseDelegate::onAdClosed you should initialize your prev audio subsystems.
    // Note that this call will be not called if interstitial was not loaded.
    public static void showInterstitial(String gameObject, String callback) {
        if (instance != null) instance.showInterstitial(gameObject, callback);
    }

    public static void loadSeeAlso(String gameObject, String callback) {
        if (instance != null) instance.loadSeeAlso(gameObject, callback);
    }

    public static void loadSeeAlso(SeeAlsoReceiver receiver) {
        if (instance != null) instance.loadSeeAlso(receiver);
    }

    /**
     * Null until a see-also item has been received.
     */
    public static String getSeeAlsoJson() {
        return instance != null ? instance.getSeeAlsoJson() : null;
    }

    public static void clickSeeAlso() {
        if (instance != null) instance.onSeeAlsoClick();
    }

    public static String getUser() {
        return instance != null ? instance.getUser() : null;
    }

    public static boolean isDebugMode() {
        return instance != null ? instance.isDebug() : false;
    }

    /**
     * Returns "Unknown" before init; after init the country comes from the network.
     */
    public static String getUserCountry() {
        return instance != null ? Tools.getCountryFromNetwork(instance.getContext()) : "Unknown";
    }

    /**
     * The overloads pass one to five tags into a single custom event.
     */
    public static void logEvent(String tag) {
        if (instance != null) instance.logEvent(tag);
    }

    public static void logEvent(String tag, String tag1) {
        if (instance != null) instance.logEvent(tag, tag1);
    }

    public static void logEvent(String tag, String tag1, String tag2) {
        if (instance != null) instance.logEvent(tag, tag1, tag2);
    }

    public static void logEvent(String tag, String tag1, String tag2, String tag3) {
        if (instance != null) instance.logEvent(tag, tag1, tag2, tag3);
    }

    public static void logEvent(String tag, String tag1, String tag2, String tag3, String tag4) {
        if (instance != null) instance.logEvent(tag, tag1, tag2, tag3, tag4);
    }
}
