/*
 * Robolectric tests of WazzApplication.init: which signatures it accepts, the user it reports and
 * the events it sends to TestServer's local server. Each newGame clears the SDK instance, but the
 * app's SharedPreferences remain within a test. The first test relies on this to check that a
 * second init keeps the user id and sends no new install event.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.telratro.sdk.utils.CertificateSHA1Fingerprint;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WazzApplicationTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = TestServer.newGame();
    }

    @Test
    public void initInDebugKeepsTheUserAndSendsLoadAndInstallOnce() throws Exception {
        // The network country set here is what getUserCountry must report.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        int mark = TestServer.mark();

        assertTrue(WazzApplication.init(game, "key", true, true));
        assertTrue(WazzApplication.isInited());
        assertTrue(WazzApplication.isDebugMode());
        // Debug passes init even though the test app's signature is not listed.
        assertTrue(WazzApplication.isWrongAppSignature());
        assertEquals("fr", WazzApplication.getUserCountry());
        // The id that init stored in the user preferences, which getUser must repeat.
        String userId = game.getSharedPreferences(WazzApplicationInstance.USER_PREFS, 0)
                .getString(WazzApplicationInstance.USER_KEY, null);
        // Without Play services the user id stands in as the advertising id.
        assertEquals("User Id: " + userId + "\nAdv id: " + userId + "\nLimit Adv id: false", WazzApplication.getUser());
        TestServer.awaitEvent(mark, "\"event_name\":\"app_load\"");
        // No second flush here; the install event is looked for among lines already sent.
        TestServer.await(mark, "\"event_name\":\"app_install\"");

        game = TestServer.newGame();
        mark = TestServer.mark();
        // Any app_install line after the mark must carry a timestamp before this moment, so none
        // comes from the second init.
        long secondInit = System.currentTimeMillis();
        WazzApplication.init(game, "key", true, true);
        WazzApplication.logEvent("after-second-init");
        TestServer.awaitEvent(mark, "after-second-init");
        for (String line : TestServer.printed(mark)) {
            if (line.contains("\"event_name\":\"app_install\"")) {
                // The server prints "event " plus the decoded JSON, so that prefix is cut before
                // parsing.
                long sent = new JSONObject(line.substring("event ".length())).getJSONObject("event_details").getLong("timestamp");
                assertTrue(sent < secondInit);
            }
        }
        // The same user id survives the restart.
        assertTrue(WazzApplication.getUser().startsWith("User Id: " + userId + "\n"));
    }

    @Test
    public void initWithoutDebugRefusesAnUnlistedSignature() throws Exception {
        // Replaces the test package's signatures with one fixed byte string, so the fingerprint is
        // known.
        PackageInfo info = game.getPackageManager().getPackageInfo(game.getPackageName(), 0);
        info.signatures = new Signature[] {new Signature("0102030405")};
        shadowOf(game.getPackageManager()).installPackage(info);
        // The expected value is the SHA-1 of those signature bytes, as 40 uppercase hex digits.
        assertEquals("11966AB9C099F8FABEFAC54C08D5BE2BD8C903AF", CertificateSHA1Fingerprint.getCertificateSHA1Fingerprint(game));

        // With debug off, init refuses the unlisted signature and sets up no user, so getUser
        // returns null.
        assertFalse(WazzApplication.init(game, "key", false, true));
        assertFalse(WazzApplication.isInited());
        assertTrue(WazzApplication.isWrongAppSignature());
        assertEquals(null, WazzApplication.getUser());
    }

    @Test
    public void playServicesGiveTheAdvertisingId() throws Exception {
        // Registering a package under the Play services name is all this test does to make those
        // services present.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(game.getPackageManager()).installPackage(gms);

        WazzApplication.init(game, "key", true, true);
        // The advertising id arrives after init returns, so the test idles until getUser no longer
        // shows null for it.
        TestServer.idleUntil(() -> !WazzApplication.getUser().contains("Adv id: null"));
        String userId = game.getSharedPreferences(WazzApplicationInstance.USER_PREFS, 0)
                .getString(WazzApplicationInstance.USER_KEY, null);
        // It must differ from the stored user id, which is what is reported when Play services are
        // absent.
        assertFalse(WazzApplication.getUser().contains("Adv id: " + userId));
        assertTrue(WazzApplication.getUser().endsWith("Limit Adv id: false"));
    }
}
