/*
 * Plain holder for one API call's URI, method, body and response receiver.
 */
package com.telratro.sdk.api;

public class Request {
    public String uri;
    public String method;
    public String body;
    public String[] getParams;
    public ResponseReceiver receiver;
}
