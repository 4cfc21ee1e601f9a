package com.telratro.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Tools {

    /**
     * The ISO country code of the current network, or an empty string where there is none.
     */
    public static String getCountryFromNetwork(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkCountryIso();
    }
}
