// Stand-in for the ad SDK's ads settings, which z hands on to p.
package com.facebook.ads.internal;

public class ss {
}
