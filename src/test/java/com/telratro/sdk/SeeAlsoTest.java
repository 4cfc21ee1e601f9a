/*
 * Robolectric tests of the see-also item and of custom events, run against TestServer's local
 * server. A see-also item reaches either a SeeAlsoReceiver callback or the game, as a JSON message
 * logged under UnityPlayer.TAG and kept for getSeeAlsoJson. Clicking it opens a store link and
 * sends an event. The second test calls Service before init, to check that the pending request is
 * carried out once init has run.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.telratro.sdk.advertising.SeeAlsoReceiver;
import com.telratro.sdk.api.Service;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SeeAlsoTest {

    @Test
    public void seeAlsoReachesReceiverAndGameAndItsClickOpensTheStore() throws Exception {
        Activity game = TestServer.newGame();
        WazzApplication.init(game, "key", true, true);
        WazzApplication.loadInterstitial();

        // A thread-safe list, since the receiver callback and the polling in idleUntil need not
        // run on one thread.
        List<Bitmap> icons = new CopyOnWriteArrayList<>();
        WazzApplication.loadSeeAlso(receiver(game, icons));
        // idleUntil runs the main looper so posted callbacks are delivered, and fails after 10 s.
        TestServer.idleUntil(() -> !icons.isEmpty());
        assertNotNull(icons.get(0));

        int mark = TestServer.mark();
        // This overload sends the item to the game's object and method instead of to a receiver.
        WazzApplication.loadSeeAlso("Game", "OnSeeAlso");
        TestServer.idleUntil(() -> !ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
        JSONObject seeAlso = new JSONObject(WazzApplication.getSeeAlsoJson());
        assertTrue(seeAlso.getString("text").startsWith("Try "));
        assertFalse(seeAlso.getString("image").isEmpty());
        String message = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
        assertTrue(message.startsWith("Game.OnSeeAlso(\"{"));

        WazzApplication.clickSeeAlso();
        String link = shadowOf(game).getNextStartedActivity().getData().toString();
        // The link must name a com.example. package and end with the referrer wazz_see_also_
        // followed by "20" and one digit. The link itself is the failure message.
        assertTrue(link, link.matches("market://details\\?id=com\\.example\\.\\w+&referrer=wazz_see_also_20\\d"));
        TestServer.awaitEvent(mark, "\"event_name\":\"see_also_click\"");
    }

    private static SeeAlsoReceiver receiver(final Activity game, final List<Bitmap> icons) {
        return new SeeAlsoReceiver() {
            @Override
            public void onSeeAlsoReceived(String text, Bitmap icon, Runnable onClick) {
                assertTrue(text.startsWith("Try "));
                icons.add(icon);
            }

            @Override
            public Context getContext() {
                return game;
            }
        };
    }

    @Test
    public void seeAlsoAskedForBeforeInitIsLoadedOnceInitHasRun() throws Exception {
        Activity game = TestServer.newGame();
        // The no-argument constructor is not public, so reflection creates a new Service rather
        // than using the shared Service.getInstance().
        Constructor<Service> constructor = Service.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Service service = constructor.newInstance();
        List<Bitmap> icons = new CopyOnWriteArrayList<>();

        service.loadSeeAlso(receiver(game, icons));
        // The request made before this call must still deliver an icon once init has received key,
        // package, language, country, 1 and the user info.
        service.init("key", game.getPackageName(), "en", "us", 1, new WazzUserInfo(game, true));
        TestServer.idleUntil(() -> !icons.isEmpty());
    }

    @Test
    public void logEventSendsACustomEventWithItsTags() throws Exception {
        WazzApplication.init(TestServer.newGame(), "key", true, true);
        int mark = TestServer.mark();

        // The name and the four tags must land in fields c1 to c5, in order.
        WazzApplication.logEvent("level_end", "5", "won", "120", "gold");
        TestServer.awaitEvent(mark, "\"event_name\":\"custom_event\"",
                "\"c1\":\"level_end\"", "\"c2\":\"5\"", "\"c3\":\"won\"", "\"c4\":\"120\"", "\"c5\":\"gold\"");
    }
}
