// Stand-in for the ad SDK's ad event listener, which z hands on to p.
package com.facebook.ads.internal;

public interface q {
}
