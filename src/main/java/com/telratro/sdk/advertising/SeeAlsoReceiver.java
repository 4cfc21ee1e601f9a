/*
 * Callback contract that shows a see-also entry and supplies the context its click opens from.
 */
package com.telratro.sdk.advertising;

import android.content.Context;
import android.graphics.Bitmap;

public interface SeeAlsoReceiver {
    void onSeeAlsoReceived(String text, Bitmap icon, Runnable onClick);

    Context getContext();
}
