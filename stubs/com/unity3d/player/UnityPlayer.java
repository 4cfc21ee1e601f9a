// Stand-in for the Unity engine's player, which hosts this SDK in a game: it only logs each
// message that the SDK sends to a game object, so that a run can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(\"" + message + "\")");
    }
}
