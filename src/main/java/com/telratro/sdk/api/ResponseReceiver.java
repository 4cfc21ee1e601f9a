/*
 * Callback that receives the raw text of an HTTP 200 API response.
 */
package com.telratro.sdk.api;

public interface ResponseReceiver {
    void onResponseReceived(String response);
}
