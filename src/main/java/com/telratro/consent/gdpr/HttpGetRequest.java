/*
 * Runs one HTTP GET off the main thread and returns the body. Any failure gives null and is logged
 * under ContestDialog.TAG. A non-2xx reply makes HttpURLConnection.getInputStream throw, so it
 * also gives null.
 */
package com.telratro.consent.gdpr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the first URL and returns the response body, or null when the request fails.
 */
public class HttpGetRequest extends AsyncTask<String, String, String> {

    /**
     * Only urls[0] is used. An empty argument list throws inside the try, so it also ends as null.
     */
    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return body.toString();
        } catch (Exception e) {
            Log.e(ContestDialog.TAG, "Stats request failed: " + e.getMessage());
            return null;
        }
    }
}
