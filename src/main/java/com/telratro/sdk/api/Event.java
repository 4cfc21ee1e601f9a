/*
 * Statistics event: a type plus a details JSON object stamped with its creation time. getBase64
 * and toString wrap the type name, details, SDK version, app version and session id from Service
 * into one JSON object; Connector sends the Base64 form, and either method returns null if
 * building fails.
 */
package com.telratro.sdk.api;

import android.util.Base64;
import android.util.Log;

import com.telratro.sdk.WazzApplication;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class Event {

    private static final String LOG_TAG = "WazzSdk";

    public enum Type {
        LOAD_ACTIVITY,
        SEE_ALSO_CLICK,
        SEE_ALSO_REQUEST,
        AD_IMPRESSION,
        AD_BUTTON_CLICK,
        APP_LOAD,
        APP_INSTALL,
        REFERRER_RECEIVED,
        AD_REQUEST,
        CUSTOM_EVENT,
    }

    /**
     * Maps each of the ten types to its wire name; the final throw is reached only by a type
     * without a case, which makes getBase64 and toString return null.
     */
    private String typeToString(Type type) throws Exception {
        switch (type) {
            case LOAD_ACTIVITY: return "load_activity";
            case AD_REQUEST: return "ad_request";
            case SEE_ALSO_CLICK: return "see_also_click";
            case SEE_ALSO_REQUEST: return "see_also_request";
            case AD_IMPRESSION: return "ad_impression";
            case AD_BUTTON_CLICK: return "ad_button_click";
            case APP_LOAD: return "app_load";
            case APP_INSTALL: return "app_install";
            case REFERRER_RECEIVED: return "referrer_received";
            case CUSTOM_EVENT: return "custom_event";
        }

        throw new Exception();
    }

    public Type type;
    /**
     * Final reference, but callers add keys directly; every event starts with "timestamp".
     */
    public final JSONObject details = new JSONObject();

    public Event(Type type) {
        this.type = type;
        try {
            // Creation time in milliseconds since the epoch, from the device clock.
            details.put("timestamp", new GregorianCalendar().getTimeInMillis());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating event: " + e.getMessage());
        }
    }

    /**
     * NO_WRAP keeps the encoding free of line breaks, and SendStat joins these encodings with "$".
     */
    public String getBase64() {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put("v", WazzApplication.SDK_VERSION);
            eventObject.put("av", Service.getInstance().getAppVersionCode());
            eventObject.put("event_name", this.typeToString(this.type));
            eventObject.put("event_details", this.details);
            eventObject.put("session_id", Service.getInstance().getSessionId());

            return Base64.encodeToString(eventObject.toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Same object as getBase64 builds, returned as plain JSON text instead of Base64.
     */
    @Override
    public String toString() {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put("v", WazzApplication.SDK_VERSION);
            eventObject.put("av", Service.getInstance().getAppVersionCode());
            eventObject.put("event_name", this.typeToString(this.type));
            eventObject.put("event_details", this.details);
            eventObject.put("session_id", Service.getInstance().getSessionId());

            return eventObject.toString();
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Stored under "c" plus the index, e.g. index 2 gives key "c2"; any other event type throws.
     */
    public void setCustomField(int index, String value) throws Exception {
        if(type != Type.CUSTOM_EVENT) {
            throw new Exception("Only custom event can contain custom field");
        }
        this.details.put("c" + index, value);
    }
}
