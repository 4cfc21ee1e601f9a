/*
 * Hashes the app's first signing certificate with SHA-1 and renders the digest as uppercase hex.
 * Any failure is logged and turns into an empty string.
 */
package com.telratro.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

public class CertificateSHA1Fingerprint {
    private static final String LOG_TAG = "WazzSdk";

    /**
     * The SHA-1 of the app's first signing certificate as 40 hex digits, or an empty string when it
     * cannot be read.
     */
    public static String getCertificateSHA1Fingerprint(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // A null or empty signatures array throws here and ends as the empty string, like any
            // other failure.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X pads to two uppercase digits and prints a byte as unsigned, so 0x0A gives
                // "0A" and -1 gives "FF". The 20 digest bytes give 40 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot read the app signature: " + e);
            return "";
        }
    }
}
