/*
 * Sends ad, see-also and statistics traffic to two HTTP endpoints on AsyncTask background threads.
 * loadAd and loadSeeAlso each wrap one GET in a Request whose ResponseReceiver parses the body,
 * hands the result to the caller's receiver and queues an Event through Service; AdRequest
 * performs the request with the app and user headers and runs that receiver on its worker thread.
 * sendStatMessage batches Events into one POST. Token, package, locale, country and user are fixed
 * at construction and shared by every request.
 */
package com.telratro.sdk.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.telratro.sdk.WazzApplication;
import com.telratro.sdk.WazzUserInfo;
import com.telratro.sdk.advertising.AdReceiver;
import com.telratro.sdk.advertising.SeeAlsoReceiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Connector {

    /**
     * Base URLs can be overridden through system properties; request URIs are appended to API_URL
     * directly, so the value needs its trailing slash.
     */
    private static final String API_URL = System.getProperty("telratro.api.url", "https://api.ad.telratro.org/");
    private static final String STAT_URL = System.getProperty("telratro.stat.url", "https://stat.ad.telratro.org/");
    private static final String PLATFORM = "android";

    private static final String LOG_TAG = "WazzSdk";

    private String sdkToken;
    private String packageName;
    private String locale;
    private String country;
    private WazzUserInfo user;

    /**
     * Worker that performs each queued Request in turn; a failure is logged and the loop moves on
     * to the next request.
     */
    private class AdRequest extends AsyncTask<Request, String, Integer> {

        @Override
        protected Integer doInBackground(Request... requests) {
            // Counts requests answered with HTTP 200, whether or not they had a receiver.
            Integer emittedRequests = 0;
            for (Request request : requests) {
                try {
                    HttpURLConnection conn = (HttpURLConnection)new URL(API_URL + request.uri).openConnection();
                    conn.setRequestMethod(request.method);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("X-APP-PACKAGE", packageName);
                    conn.setRequestProperty("X-APP-TOKEN", sdkToken);
                    // When the user has limited ad tracking, a fixed marker is sent instead of the
                    // advertising id.
                    if(user.isAdLimited()) {
                        conn.setRequestProperty("X-ADV-ID", "limit_ad_disabled");
                    } else {
                        conn.setRequestProperty("X-ADV-ID", user.getUserAdvertisingId());
                    }
                    conn.setRequestProperty("X-APP-PLATFORM", PLATFORM);
                    // A null country throws here, and the catch below logs it and skips this
                    // request.
                    conn.setRequestProperty("X-APP-COUNTRY", getCountry().toLowerCase());
                    conn.setRequestProperty("X-SDK-VERSION", String.valueOf(WazzApplication.SDK_VERSION));
                    conn.connect();

                    // Body is written only when present; both GET builders in this class leave it
                    // null.
                    if(request.body != null) {
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(request.body);
                        writer.flush();
                        writer.close();
                        os.close();
                    }

                    int code = conn.getResponseCode();

                    // Any other status is only logged, and the receiver is not called.
                    if(code == 200) {
                        emittedRequests++;

                        if(request.receiver != null) {
                            InputStream inputStream = conn.getInputStream();
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            StringBuilder stringBuilder = new StringBuilder();
                            String line;
                            // readLine drops line breaks, so a multi-line body reaches the
                            // receiver joined into one line.
                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line);
                            }
                            inputStream.close();

                            Log.d(LOG_TAG, "API response received: " + stringBuilder.toString());
                            // The receiver runs here on the background thread, so callbacks
                            // reached from it run off the UI thread.
                            request.receiver.onResponseReceived(stringBuilder.toString());
                        }

                        Log.d(LOG_TAG, "API response code: " + code);
                    } else {
                        Log.w(LOG_TAG, "API response not 200: " + code);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error while sending request: " + e.getMessage());
                }
            }

            return emittedRequests;
        }
    }

    /**
     * Posts all given events to STAT_URL in a single request body.
     */
    private class SendStat extends AsyncTask<Event, String, Integer> {

        @Override
        protected Integer doInBackground(Event... events) {
            List<String> eventsList = new ArrayList<>();
            for (Event event: events) {
                String eventBase64 = event.getBase64();
                // Events whose encoding fails, where getBase64 returned null, are dropped from the
                // batch.
                if(eventBase64 != null) {
                    eventsList.add(eventBase64);
                }
            }

            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(STAT_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-APP-PACKAGE", packageName);
                conn.setRequestProperty("X-APP-TOKEN", sdkToken);
                // Unlike AdRequest, this header carries getUserId and ignores the ad-limit
                // setting; a locale header is added as well.
                conn.setRequestProperty("X-ADV-ID", user.getUserId());
                conn.setRequestProperty("X-APP-LOCALE", getLocale());
                conn.setRequestProperty("X-APP-COUNTRY", getCountry().toLowerCase());
                conn.setRequestProperty("X-APP-PLATFORM", PLATFORM);
                conn.connect();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Events are joined with "$", which never occurs in Base64 output: two events A
                // and B become "A$B"; an empty batch sends an empty body.
                writer.write(TextUtils.join("$", eventsList));
                writer.flush();
                writer.close();
                os.close();
                int code = conn.getResponseCode();
                if (code != 200) {
                    Log.e(LOG_TAG, "Error while sending stat: response code " + code);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while sending stat: " + e.getMessage());
            }

            // Returns 1 whatever the outcome; failures only appear in the log.
            return 1;
        }
    }

    public String getLocale() {
        return locale;
    }

    public String getCountry() {
        return country;
    }

    public Connector(String sdkToken, String packageName, String locale, String country, WazzUserInfo user) {
        this.sdkToken = sdkToken;
        this.packageName = packageName;
        this.locale = locale;
        this.country = country;
        this.user = user;
    }

    /**
     * Requests one ad for the given orientation; onReceived gets the "response" object only when
     * the body's own "code" field is 200.
     */
    public void loadAd(final AdReceiver onReceived, Integer orientation, boolean isFeatured) {
        Request request = new Request();
        String ornt = "portrait";
        // Only ORIENTATION_LANDSCAPE maps to landscape; any other value, including undefined, asks
        // for portrait.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ornt = "landscape";
        }

        // Example: locale "en", landscape, featured true gives
        // "app/tip/en?orientation=landscape&featured=true", with "&debug=true" appended in debug
        // mode.
        request.uri = "app/tip/" + getLocale() + "?orientation=" + ornt + "&featured=" + isFeatured;
        if(WazzApplication.isDebugMode()) {
            request.uri += "&debug=true";
        }
        request.method = "GET";
        request.receiver = new ResponseReceiver() {
            @Override
            public void onResponseReceived(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // This "code" is a field inside the JSON body, separate from the HTTP status
                    // already checked.
                    Integer code = responseJson.getInt("code");
                    if(code != 200) {
                        Log.i(LOG_TAG, response);
                        return;
                    }

                    JSONObject tip = responseJson.getJSONObject("response");
                    // The AD_REQUEST event is queued after the callback, so if the ad lacks a
                    // numeric id the callback has already run but the JSONException skips the
                    // event.
                    onReceived.onAdReceived(tip);
                    Event event = new Event(Event.Type.AD_REQUEST);
                    event.details.put("ad_id", tip.getInt("id"));
                    Service.getInstance().addEvent(event);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Unable to parse json from api: " + response + ". Error info: " + e.getMessage());
                }
            }
        };

        Log.i(LOG_TAG, "Making request...");
        new AdRequest().execute(request);
    }

    public void loadSeeAlso(final SeeAlsoReceiver onReceived) {
        Request request = new Request();
        // No query string exists yet, so debug is added with "?" rather than "&".
        request.uri = "app/see_also/" + getLocale();
        if(WazzApplication.isDebugMode()) {
            request.uri += "?debug=true";
        }
        request.method = "GET";
        request.receiver = new ResponseReceiver() {
            @Override
            public void onResponseReceived(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    Integer code = responseJson.getInt("code");
                    if(code != 200) {
                        Log.i(LOG_TAG, response);
                        return;
                    }

                    JSONObject tip = responseJson.getJSONObject("response");
                    String text = tip.getString("text");
                    final String id = tip.getString("id");
                    final String packageName = tip.getJSONObject("app").getString("package_id");
                    String icon = tip.getString("image");
                    // Keeps only the text after the first comma, stripping a data-URI header:
                    // "data:image/png;base64,AAAA" becomes "AAAA"; with no comma indexOf gives -1
                    // and the whole string is kept.
                    icon = icon.substring(icon.indexOf(",") + 1);
                    byte[] decodedIcon = Base64.decode(icon.getBytes(), Base64.DEFAULT);
                    // decodeStream yields null for bytes that are not an image, and the receiver
                    // then gets a null icon.
                    Bitmap bitmapIcon = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedIcon));
                    // Click handler given to the receiver: the first successful call queues a
                    // SEE_ALSO_CLICK event, and every call opens the store page with a referrer
                    // naming this see-also id.
                    class ClickAction implements Runnable {

                        private Context context;
                        private String packageName;
                        private String seeAlsoId;
                        private boolean isClicked;

                        public ClickAction(Context context, String packageName, String seeAlsoId) {
                            this.isClicked = false;
                            this.context = context;
                            this.packageName = packageName;
                            this.seeAlsoId = seeAlsoId;
                        }

                        @Override
                        public void run() {
                            if(!isClicked) {
                                try {
                                    Event clickEvent = new Event(Event.Type.SEE_ALSO_CLICK);
                                    clickEvent.details.put("see_also_id", seeAlsoId);
                                    Service.getInstance().addEvent(clickEvent);
                                    // Set only after the event is queued, so a failed attempt is
                                    // retried on the next click.
                                    isClicked = true;
                                } catch (Exception ignore) {
                                }
                            }
                            try {
                                this.context.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=wazz_see_also_" + seeAlsoId))
                                );
                            } catch (ActivityNotFoundException anfe) {
                                // Fallback to the Play Store web page when no app handles market
                                // URLs.
                                this.context.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=wazz_see_also_" + seeAlsoId))
                                );
                            }
                        }
                    }

                    // The receiver is called before SEE_ALSO_REQUEST is queued; the click action
                    // uses the receiver's own context.
                    onReceived.onSeeAlsoReceived(text, bitmapIcon, new ClickAction(onReceived.getContext(), packageName, id));
                    Event event = new Event(Event.Type.SEE_ALSO_REQUEST);
                    event.details.put("see_also_id", id);
                    Service.getInstance().addEvent(event);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Unable to parse json from api: " + response + ". Error info: " + e.getMessage());
                }
            }
        };
        new AdRequest().execute(request);
    }

    /**
     * All events go out together in one POST.
     */
    public void sendStatMessage(Event ... events) {
        new SendStat().execute(events);
    }

}
