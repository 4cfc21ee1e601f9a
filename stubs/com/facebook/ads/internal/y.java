// Stand-in for the ad SDK's activation config: the client token and the activation script.
package com.facebook.ads.internal;

public class y {
    private final String clientToken;
    private final String script;

    public y(String clientToken, String script) {
        this.clientToken = clientToken;
        this.script = script;
    }

    public String getClientToken() {
        return clientToken;
    }

    public String d() {
        return script;
    }
}
