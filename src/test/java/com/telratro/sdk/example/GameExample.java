/*
 * Walks through a Unity game's calls to the SDK in order, printing each result instead of
 * asserting it. The calls are the consent dialog, init and its getters, an interstitial load and
 * show, a see-also load and click, and a custom event. It then idles the main looper for seven
 * seconds so events can go out, and prints the messages the game received and the server lines
 * after the mark.
 */
package com.telratro.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telratro.consent.gdpr.ContestDialog;
import com.telratro.sdk.TestServer;
import com.telratro.sdk.WazzApplication;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: what a Unity game does with the SDK, against the stand-in server. Left out of the
 * plain test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void playTheGame() throws Exception {
        Activity game = TestServer.newGame();
        int mark = TestServer.mark();

        // No dialog is answered here; its effect shows only among the printed Unity messages.
        ContestDialog.showDialog(game, false, false, "https://example.com/privacy", "GDPR", "OnConsent");

        // Debug is on, so init goes ahead even though the test app's signature is not listed.
        System.out.println("init: " + WazzApplication.init(game, "demo-key", true, true));
        System.out.println("isWrongAppSignature: " + WazzApplication.isWrongAppSignature());
        System.out.println("isDebugMode: " + WazzApplication.isDebugMode());
        System.out.println("getUserCountry: " + WazzApplication.getUserCountry());
        System.out.println("getUser: " + WazzApplication.getUser().replace('\n', ' '));

        WazzApplication.loadInterstitial();
        // Printed right after the call, before the ad's delay has passed, so it shows the
        // not-yet-loaded state.
        System.out.println("isInterstitialLoaded right away: " + WazzApplication.isInterstitialLoaded());
        TestServer.idleUntil(WazzApplication::isInterstitialLoaded);
        System.out.println("isInterstitialLoaded after its delay: " + WazzApplication.isInterstitialLoaded());
        WazzApplication.showInterstitial("Game", "OnAdClosed");
        // Robolectric only records the started activity; the ad screen itself is not built here.
        System.out.println("showInterstitial started: " + shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        WazzApplication.loadSeeAlso("Game", "OnSeeAlso");
        // getSeeAlsoJson stays null until the item arrives.
        TestServer.idleUntil(() -> WazzApplication.getSeeAlsoJson() != null);
        String seeAlso = WazzApplication.getSeeAlsoJson().replace('\n', ' ');
        // Long values are cut to 80 characters to keep the printout short.
        System.out.println("getSeeAlsoJson: " + seeAlso.substring(0, Math.min(80, seeAlso.length())) + "...");
        WazzApplication.clickSeeAlso();
        Intent store = shadowOf(game).getNextStartedActivity();
        System.out.println("clickSeeAlso opened: " + store.getData());

        WazzApplication.logEvent("level_complete", "3", "gold");

        // The SDK sends its events every 5 seconds.
        long end = System.currentTimeMillis() + 7000;
        // Idling in 100 ms steps lets timed posts run; 7000 ms covers one five-second send with
        // two seconds spare.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            String text = message.msg.replace('\n', ' ');
            System.out.println("Unity message: " + text.substring(0, Math.min(80, text.length())) + (text.length() > 80 ? "..." : ""));
        }
        // Only server lines after the mark taken before the consent dialog are shown.
        for (String line : TestServer.printed(mark)) {
            System.out.println("server: " + line);
        }
    }
}
