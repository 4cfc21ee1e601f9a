/*
 * Robolectric tests of the consent flow in ContestDialog, run against TestServer's local HTTP
 * server. The country the phone network reports decides the path: an EU country gets two dialogs
 * in turn, and any other country is answered at once. Answers reach the game as messages read back
 * from the log under UnityPlayer.TAG. Consent stats show up as lines the server prints, and each
 * test reads only the lines after its own mark.
 */
package com.telratro.consent.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telratro.sdk.TestServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContestDialogTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = TestServer.newGame();
    }

    /**
     * Sets the ISO code that TelephonyManager reports as the network country, which isEuUser and
     * showDialog go by.
     */
    private void setCountry(String iso) {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
    }

    private void showDialog() {
        // The last two arguments name the game object and method, which gives messages of the form
        // Consent.OnConsent("...").
        ContestDialog.showDialog(game, false, false, "https://example.com/privacy", "Consent", "OnConsent");
    }

    /** Checks the dialog on screen asks the given question, then presses one of its buttons. */
    private void answer(int question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button handler posted, such as the next dialog
        // or the game message, before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowLog.LogItem> unity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG);
    }

    @Test
    public void euUserAnswersBothDialogsAndTheAnswerIsKept() throws Exception {
        setCountry("de");
        assertTrue(ContestDialog.isEuUser(game));
        int mark = TestServer.mark();

        showDialog();
        answer(R.string.label1, AlertDialog.BUTTON_POSITIVE);
        // No message yet after the first answer; the result waits for the second dialog.
        assertTrue(unity().isEmpty());
        answer(R.string.label2, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Consent.OnConsent(\"1\")", unity().get(0).msg);
        // Each stat is searched for from the same mark, so the three may arrive in any order.
        for (String stat : new String[] {"a=l", "a=p", "a=c"}) {
            TestServer.await(mark, "consent bundle=" + game.getPackageName() + " " + stat);
        }

        // Calling again after an answer was given repeats the stored answer as a second message,
        // without any dialog being answered.
        showDialog();
        assertEquals(2, unity().size());
        assertEquals("Consent.OnConsent(\"1\")", unity().get(1).msg);
    }

    @Test
    public void euUserDecliningPersonalisedAdsIsReportedAsZeroWithoutWaitingForTheStats() throws Exception {
        setCountry("fr");
        int mark = TestServer.mark();
        // A slow network: the stats requests stay queued behind this task for five seconds.
        final CountDownLatch network = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this blocking task
        // holds back every task queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });

        long start = System.currentTimeMillis();
        showDialog();
        answer(R.string.label1, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.label2, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Consent.OnConsent(\"0\")", unity().get(0).msg);
        // Under two seconds shows the "0" message did not wait for the blocked request queue.
        assertTrue(System.currentTimeMillis() - start < 2000);
        network.countDown();
        // Once the queue is released the a=c stat arrives, while no a=p line may follow the mark
        // for a user who declined.
        TestServer.await(mark, "a=c");
        assertEquals(0, TestServer.count(mark, "a=p"));
    }

    @Test
    public void otherUsersAreReportedAtOnce() {
        setCountry("us");
        assertFalse(ContestDialog.isEuUser(game));

        showDialog();
        // A non-EU country creates no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Consent.OnConsent(\"1\")", unity().get(0).msg);
    }
}
