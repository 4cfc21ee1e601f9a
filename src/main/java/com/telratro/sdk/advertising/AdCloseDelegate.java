/*
 * Callback contract for being told that a shown ad has closed.
 */
package com.telratro.sdk.advertising;

public interface AdCloseDelegate {
    void onAdClosed();
}
