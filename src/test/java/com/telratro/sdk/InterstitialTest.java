/*
 * Robolectric tests of the interstitial ad. Each loads an ad from TestServer's inventory through
 * WazzApplication and launches TelratroInterstitialActivity from the intent the game started. It
 * then drives the page through the script interface registered on its WebView as "app". Results
 * are read from three places: messages to the game logged under UnityPlayer.TAG, event lines the
 * server prints after flushEvents, and the activity's static showingInstance.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telratro.sdk.advertising.TelratroInterstitialActivity;
import com.telratro.sdk.advertising.layout.DefaultLayout;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * The message expected once per closed ad, built from the object and method passed to
     * showInterstitial.
     */
    private static final String CLOSED = "Game.OnAdClosed(\"ad_closed\")";
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = TestServer.newGame();
        WazzApplication.init(game, "key", true, true);
    }

    /** Loads an ad, shows it and gives back its page's script interface. */
    private DefaultLayout.JavascriptInterface loadAndShow(int mark) throws Exception {
        long start = System.currentTimeMillis();
        WazzApplication.loadInterstitial();
        // idleUntil fails after 10 s, so the ad's delay must stay well below that.
        TestServer.idleUntil(WazzApplication::isInterstitialLoaded);
        // Every ad of the inventory asks for a delay of 1: 1000 ms before the first show.
        assertTrue(System.currentTimeMillis() - start >= 1000);

        WazzApplication.showInterstitial("Game", "OnAdClosed");
        // Robolectric only records started activities, so the test builds the activity itself from
        // the recorded intent.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(TelratroInterstitialActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(TelratroInterstitialActivity.class, started).setup();
        // The impression is looked for after setup; awaitEvent flushes the queued events before
        // searching.
        TestServer.awaitEvent(mark, "\"event_name\":\"ad_impression\"");
        // The ad page is the first child of the container with id adViewId.
        WebView page = (WebView) ((ViewGroup) TelratroInterstitialActivity.showingInstance.findViewById(R.id.adViewId)).getChildAt(0);
        return (DefaultLayout.JavascriptInterface) shadowOf(page).getJavascriptInterface("app");
    }

    private static long closedMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().filter(log -> log.msg.equals(CLOSED)).count();
    }

    @Test
    public void closeButtonTakesTheAdDownTellsTheGameOnceAndLoadsTheNext() throws Exception {
        int mark = TestServer.mark();
        DefaultLayout.JavascriptInterface page = loadAndShow(mark);
        TelratroInterstitialActivity shown = TelratroInterstitialActivity.showingInstance;
        // Showing an ad sends no close message.
        assertEquals(0, closedMessages());

        // A fresh mark, so the click event and the next ad request are looked for only after the
        // close.
        int closing = TestServer.mark();
        page.closeAd();
        assertTrue(shown.isFinishing());
        assertEquals(1, closedMessages());
        TestServer.awaitEvent(closing, "\"event_name\":\"ad_button_click\"", "\"button_code\":\"no\"");
        // A GET of /app/tip/ after the close shows that the next ad is being loaded.
        TestServer.await(closing, "GET /app/tip/");

        // A second close from the same page must not send a second message.
        page.closeAd();
        assertEquals(1, closedMessages());
    }

    @Test
    public void linkButtonOpensTheStoreAndBackKeyCloses() throws Exception {
        int mark = TestServer.mark();
        DefaultLayout.JavascriptInterface page = loadAndShow(mark);
        page.openLink();
        assertTrue(shadowOf(game).getNextStartedActivity().getData().toString().startsWith("market://details?id=com.example."));
        // Following the link also takes the ad down and sends the close message; its click event
        // carries button code "yes".
        assertNull(TelratroInterstitialActivity.showingInstance);
        assertEquals(1, closedMessages());
        TestServer.awaitEvent(mark, "\"event_name\":\"ad_button_click\"", "\"button_code\":\"yes\"");

        loadAndShow(TestServer.mark());
        // Back is delivered as ACTION_UP before the IME to the ad container; it closes the ad like
        // the close button and brings the count to 2.
        TelratroInterstitialActivity.showingInstance.findViewById(R.id.adViewId)
                .dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(TelratroInterstitialActivity.showingInstance);
        assertEquals(2, closedMessages());
    }

    @Test
    public void anAdOfAnUnknownTypeIsNotShown() throws Exception {
        // WazzAdvertising is used directly and savedLayout is cleared first, so a null afterwards
        // shows that this ad made no layout.
        WazzAdvertising advertising = new WazzAdvertising(game);
        WazzAdvertising.savedLayout = null;
        advertising.onAdReceived(new JSONObject("{\"id\":9,\"type\":\"video\",\"delay\":0}"));
        shadowOf(game.getMainLooper()).idle();
        assertNull(WazzAdvertising.savedLayout);
        assertFalse(advertising.isAdReady());

        // With no ready ad, showAd must start no activity.
        advertising.showAd();
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
