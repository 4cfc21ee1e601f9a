/*
 * Shows a two-step ad-consent flow for players in a listed set of countries and reports the result
 * to Unity. The constructor restores the saved consent state, adjusts it by country and the forced
 * flag, and builds a privacy dialog and a personalized-ads dialog. show() then opens whichever
 * step is pending. Dismissing the privacy dialog opens the second one, and dismissing that reports
 * the choice through InvokeOnClose. Every state change is saved to the activity's preferences, and
 * the "l", "p" and "c" steps each send a stats request.
 */
package com.telratro.consent.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

public class ContestDialog {

    public interface ContestDialogListener {
        void onClose(boolean consented);
    }

    /**
     * The int values match the ordinals (0 to 4), so the constructor can rebuild a state from the
     * stored int with values()[stored].
     */
    private enum ConsentState {
        Undefined(0),
        NonEu(1),
        PrivacyAccepted(2),
        PersonalizedAds(3),
        NonPersonalizedAds(4);

        private final int value;

        ConsentState(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    public static final String TAG = "ContestDialog";
    public static final String StatUrl = System.getProperty("telratro.consent.url", "http://api.stats.example/pp.php");

    private static final String[] countries = new String[] {
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "TEST" };

    /**
     * These flags are static and shared by all instances. InvokeOnClose reads isForced as set by
     * showDialog, while the constructor sets testMode.
     */
    private static boolean isForced;
    private static boolean testMode;
    /**
     * Keeps "l" from being sent twice in one process: once when the privacy step shows, and again
     * when a later instance opens straight at the personalized step.
     */
    private static boolean launchSent;
    /**
     * Uses the mobile network's country ISO code and falls back to the locale's country when that
     * code is empty.
     */
    private static String getCountryCode(Activity activity) {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager.getNetworkCountryIso();
        if (country.isEmpty()) {
            country = activity.getResources().getConfiguration().locale.getCountry();
        }
        return country;
    }

    /**
     * The code is upper-cased before the comparison, so a lowercase network code such as "fr"
     * still matches "FR". In test mode the country is replaced by "TEST", which is in the list, so
     * the player always counts as inside it.
     */
    public static boolean isEuUser(Activity activity) {
        String country = getCountryCode(activity);
        if (testMode) country = "TEST";

        Log.d(TAG, "country: " + country);
        if (country != null) {
            for (int i = 0; i < countries.length; i++) {
                if (countries[i].equals(country.toUpperCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void showDialog(Activity activity, boolean isForced, boolean testMode, final String privacyUrl, final String gameObjectName, final String methodName) {
        ContestDialog.isForced = isForced;

        // The Unity listener sends "1" or "0" to the given game object and method.
        ContestDialog dialog = new ContestDialog(activity, new ContestDialogListener() {
            @Override
            public void onClose(boolean consented) {
                Log.d(TAG, "onClose: " + consented);
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, consented ? "1" : "0");
            }
        }, privacyUrl, isForced, testMode);

        dialog.show();
    }

    private ContestDialogListener listener;
    private SharedPreferences preferences;
    private ConsentState state;
    private Activity activity;
    private AlertDialog dialogPrivacy;
    private AlertDialog dialogPersonalized;
    private String privacyUrl;

    public ContestDialog(final Activity activity,
                         ContestDialog.ContestDialogListener listener,
                         final String privacyUrl,
                         boolean isForced,
                         boolean testMode) {
        this.listener = listener;
        this.activity = activity;
        this.privacyUrl = privacyUrl;
        // This is set before isEuUser runs below, so test mode takes effect for this instance's
        // country check.
        ContestDialog.testMode = testMode;

        preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Starts from the saved state, or Undefined (0) on first run.
        setState(ConsentState.values()[preferences.getInt("ConsentState", 0)]);
        boolean isEu = isEuUser(activity);
        if (!isEu) {
            setState(ConsentState.NonEu);
        } else if (isEu && state == ConsentState.NonEu) {
            setState(ConsentState.Undefined);
        }

        // Forcing skips the privacy step but still shows the personalized-ads question.
        if (isForced) {
            setState(ConsentState.PrivacyAccepted);
        }

        // Dialogs are built only while a step is pending. In every other state the listener fires
        // here, inside the constructor, before show() is called.
        if (state == ConsentState.Undefined || state == ConsentState.PrivacyAccepted) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.label1);
            // The empty handler is needed so the dialog creates the neutral button at all. Its
            // real click handler is set in onShow.
            builder.setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
            // Add the buttons
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // cancel() leads to the dismiss listener below, which moves on to the second
                    // step.
                    dialogPrivacy.cancel();
                }
            });

            // Create the AlertDialog
            dialogPrivacy = builder.create();
            dialogPrivacy.setCancelable(false);
            dialogPrivacy.setCanceledOnTouchOutside(false);
            dialogPrivacy.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = dialogPrivacy.getButton(AlertDialog.BUTTON_NEUTRAL);
                    // Replacing the button's View listener after show stops the default dismiss,
                    // so the dialog stays open while the browser opens the privacy URL.
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            });
            dialogPrivacy.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // This runs however the dialog closes, and the dialog cannot be cancelled from
                    // outside, so leaving it always means the privacy step is accepted.
                    setState(ConsentState.PrivacyAccepted);

                    if (dialogPersonalized != null) {
                        dialogPersonalized.show();
                    }
                }
            });

            // Use the Builder class for convenient dialog construction
            builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.label2);
            builder.setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
            // Add the buttons
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The button handler runs before the dismiss listener, so InvokeOnClose
                    // already sees the chosen state.
                    setState(ConsentState.NonPersonalizedAds);
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setState(ConsentState.PersonalizedAds);
                    sendStats("p");
                }
            });

            // Create the AlertDialog
            dialogPersonalized = builder.create();
            dialogPersonalized.setCancelable(false);
            dialogPersonalized.setCanceledOnTouchOutside(false);
            dialogPersonalized.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = dialogPersonalized.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            });
            dialogPersonalized.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Reports the choice and then sends "c" whichever button was pressed.
                    InvokeOnClose();
                    sendStats("c");
                }
            });
        } else {
            InvokeOnClose();
        }
    }

    private void setState(ConsentState state) {
        this.state = state;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ConsentState", state.getValue());
        // commit() writes to disk synchronously, so the new state is saved before the next step
        // reads it.
        editor.commit();

        Log.d(TAG, "state: " + state);
    }

    public void show() {
        // Undefined starts at the privacy dialog, and PrivacyAccepted starts at the personalized
        // one.
        if (state == ConsentState.Undefined) {
            if (dialogPrivacy != null) {
                dialogPrivacy.show();
                launchSent = true;
                sendStats("l");
            }
        } else if (state == ConsentState.PrivacyAccepted) {
            if (dialogPersonalized != null) {
                dialogPersonalized.show();
                if (!launchSent) {
                    launchSent = true;
                    sendStats("l");
                }
            }
        } else {
            // The constructor has already called InvokeOnClose for these states and cleared the
            // listener, so this second call sends no callback. isForced always leads to
            // PrivacyAccepted, so the notice is not shown here either.
            InvokeOnClose();
        }
    }

    private void InvokeOnClose() {
        if (listener != null) {
            // Consent counts as given for PersonalizedAds or NonEu. For example, a player outside
            // the list gets true without seeing any dialog.
            listener.onClose(state == ConsentState.PersonalizedAds || state == ConsentState.NonEu);
        }
        // Clearing the listener makes the callback fire at most once per instance.
        listener = null;

        // When forced, an extra notice with the label3 text follows the callback.
        if (isForced) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.label3);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });

            builder.create().show();
        }
    }

    /**
     * Builds a query with the app's package name and the step code, for example
     * "?bundle=<package>&a=p" when the player accepts personalized ads.
     */
    private void sendStats(String stat) {
        HttpGetRequest httpGetRequest = new HttpGetRequest();
        // The request runs in the background; the dialog callbacks do not wait for it.
        httpGetRequest.execute(StatUrl + "?bundle=" + activity.getApplicationContext().getPackageName() + "&a=" + stat);
    }
}
