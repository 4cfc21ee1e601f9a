// Stand-in for the ad SDK's request parameter helper: it puts the client token into the params.
package com.facebook.ads.internal;

import java.util.Map;

public class hg {
    public static final String CLIENT_TOKEN = "client_token";

    public void a(String clientToken, Map<String, String> params) {
        params.put(CLIENT_TOKEN, clientToken);
    }
}
