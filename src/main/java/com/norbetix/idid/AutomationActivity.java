package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import unnamed.GoogleAuthManager;
import unnamed.IdidHelper;
import unnamed.InsteonController;
import unnamed.MakerSettings;
import unnamed.NightlyReports;
import unnamed.SharingManager2;
import unnamed.SharingManager;
import unnamed.TripCaseFilterDialog;

/**
 * Screen of automation shortcuts plus four switches backed by default shared preferences. For
 * sharing context, expense tracking and nightly reports, turning a switch on saves true and
 * enables the matching manager only when the needed login or Google permission is already present.
 * Otherwise it opens a login screen and saves nothing. Turning any switch off always saves false
 * and disables the manager.
 */
public class AutomationActivity extends Activity {

    /**
     * Used by the revoke-failure log calls below.
     */
    private static final String tag = AutomationActivity.class.getSimpleName();

    /**
     * The sharing context switch.
     */
    private Switch sharingContextSwitch = null;

    /**
     * The expense tracking switch.
     */
    private Switch expenseTrackingSwitch = null;

    /**
     * The nightly reports switch.
     */
    private Switch nightlyReportsSwitch = null;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);

        // Setup the view
        setContentView(R.layout.automations);

        // Register for some events...
        Button localHomeButton = (Button) findViewById(R.id.buttonHomeAutomation);
        // The navigation buttons only hand this activity to IdidHelper and change no stored state.
        localHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open the local device automation UI
                IdidHelper.openHomeAutomation(AutomationActivity.this);

            }
        });

        // Register for some events...
        Button smartRemindersButton = (Button) findViewById(R.id.buttonSmartReminders);
        smartRemindersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open the reminder list
                IdidHelper.openNotesList(AutomationActivity.this);

            }
        });

        // Register for some events...
        Button proximityAlertsButton = (Button) findViewById(R.id.buttonProximityAlerts);
        proximityAlertsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open the proximity alerts list
                IdidHelper.openAlerts(AutomationActivity.this);

            }
        });

        // Register for some events...
        Button drivesButton = (Button) findViewById(R.id.buttonDrives);
        drivesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open the drive action...
                IdidHelper.openDriveActionClearTop(AutomationActivity.this);

            }
        });

        // Register for some events...
        Button meetingsButton = (Button) findViewById(R.id.buttonMeetings);
        meetingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open the meeting action...
                IdidHelper.openMeetingAction(AutomationActivity.this);

            }
        });

        // Register for some events...
        Button placesButton = (Button) findViewById(R.id.buttonPlaces);
        placesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open my places...
                IdidHelper.openMyPlaces(AutomationActivity.this);

            }
        });

        // Register for some events...
        Button routesButton = (Button) findViewById(R.id.buttonRoutes);
        routesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open transitions...
                IdidHelper.openTransitions(AutomationActivity.this);

            }
        });

        // Register for some events...
        Button sleepButton = (Button) findViewById(R.id.buttonSleep);
        sleepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Open sleep action,
                IdidHelper.openSleepActionClearTop(AutomationActivity.this);

            }
        });

        // Find the toggle
        sharingContextSwitch = (Switch) findViewById(R.id.switchSharingContext);

        // Set initial state
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
        // Default false: a key that was never written shows the switch off. This key string must
        // stay identical to the one written in the click handler below.
        final boolean state = preferences.getBoolean("keySharingContext", false);
        sharingContextSwitch.setChecked(state);

        // Register for some events...
        sharingContextSwitch.setOnClickListener(new View.OnClickListener() {
            // A Switch toggles itself before its click listener runs, so isChecked() already
            // reports the state the user just chose.
            public void onClick(View view) {

                // Determine new state
                boolean on = sharingContextSwitch.isChecked();

                // Handle event
                if (on) {

                    // Check if we are logged in
                    SharingManager manager = SharingManager.getInstance();
                    // The preference is written and the manager enabled only on this branch. On
                    // the not-logged-in branch the stored value keeps whatever it held before.
                    if (manager.isLoggedIn()) {

                        // Save the state
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(iDidApplication.getInstance());
                        Editor editor = preferences.edit();
                        editor.putBoolean("keySharingContext", true);
                        // commit() writes synchronously, so the stored true is in place before
                        // enable() runs.
                        editor.commit();

                        // Update state
                        SharingManager2.getInstance().enable();

                        // Let user know...
                        AlertDialog.Builder builder = new AlertDialog.Builder(AutomationActivity.this);
                        builder.setIcon(R.drawable.ic_menu_allfriends);
                        builder.setTitle(R.string.titleSharingContext);
                        builder.setMessage(R.string.textHelpToShare);
                        builder.setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();

                    } else {

                        // we are not sign into D2D, open the login page
                        Intent loginIntent = new Intent(AutomationActivity.this, D2DPreLoginActivity.class);
                        // Nothing is saved on this path; the preference keeps its previous value.
                        startActivity(loginIntent);

                    }

                } else {

                    // Save the state
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(iDidApplication.getInstance());
                    Editor editor = preferences.edit();
                    editor.putBoolean("keySharingContext", false);
                    editor.commit();

                    // Update state
                    SharingManager2.getInstance().disable();

                }

            }
        });

        // Do we want to switch the sign-in?
        sharingContextSwitch.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the switch does not also receive a click
            // and toggle.
            @Override
            public boolean onLongClick(View v) {

                // Let user know...
                AlertDialog.Builder builder = new AlertDialog.Builder(AutomationActivity.this);
                builder.setIcon(R.drawable.ic_menu_allfriends);
                builder.setTitle(R.string.titleSharingContext);
                builder.setMessage(R.string.textRemoveGoogleSignIn);
                // Switching accounts revokes the token first, and the login screen opens only from
                // onSuccess. On failure the error is only logged. In both cases the switch and the
                // stored preference are left unchanged.
                builder.setPositiveButton(R.string.actionSwitch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Close
                        dialog.dismiss();

                        // Revoke token
                        SharingManager.getInstance().revokeToken(new SharingManager.RevokeCallback() {
                            @Override
                            public void onSuccess() {

                                // Bring up D2D pre-login page
                                Intent loginIntent = new Intent(AutomationActivity.this, D2DPreLoginActivity.class);
                                startActivity(loginIntent);

                            }

                            @Override
                            public void onFailure() {

                                // Log problem
                                Log.e(tag, "Unable to revoke token.");

                            }
                        });

                    }
                });
                builder.setNegativeButton(R.string.actionCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

                // Return true for handle event...
                return (true);

            }
        });

        // Find the toggle
        expenseTrackingSwitch = (Switch) findViewById(R.id.switchExpenseTracking);

        // Set initial state
        preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
        boolean expenseTrackingState = preferences.getBoolean("keyExpenseTracking", false);
        expenseTrackingSwitch.setChecked(expenseTrackingState);

        // Register for some events...
        expenseTrackingSwitch.setOnClickListener(new View.OnClickListener() {
            // Same pattern as the sharing-context switch, but gated on Google mail read access
            // instead of the sharing login.
            public void onClick(View view) {

                // Determine new state
                boolean on = expenseTrackingSwitch.isChecked();

                // Handle event
                if (on) {

                    // Check if we have the necessary information
                    if (GoogleAuthManager.getInstance().canAccessMail()) {

                        // Save the state
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(iDidApplication.getInstance());
                        Editor editor = preferences.edit();
                        editor.putBoolean("keyExpenseTracking", true);
                        editor.commit();

                        // Update state
                        ExpenseManager.getInstance().enableReports();

                        // Let user know...
                        AlertDialog.Builder builder = new AlertDialog.Builder(AutomationActivity.this);
                        builder.setIcon(R.drawable.ic_deal_32);
                        builder.setTitle(R.string.titleAutomaticExpenseReporting);
                        builder.setMessage(R.string.textExpenseTrackingIsSet);
                        builder.setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();

                    } else {

                        // Obtain Google authorization
                        Intent loginIntent = new Intent(AutomationActivity.this, GooglePreLoginActivity.class);
                        // These two extras tell the pre-login screen to request read-mail access
                        // and which intro text to show. The long-press path repeats them, so
                        // change both places together.
                        loginIntent.putExtra("keyObtainGoogleAuthReadEmail", true);
                        loginIntent.putExtra("keyObtainGoogleAuthIntroText",
                                getString(R.string.textGoogleAuthExpenseTrackingIntro));
                        startActivity(loginIntent);

                    }

                } else {

                    // Save the state
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(iDidApplication.getInstance());
                    Editor editor = preferences.edit();
                    editor.putBoolean("keyExpenseTracking", false);
                    editor.commit();

                    // Update state
                    ExpenseManager.getInstance().disableReports();

                }

            }
        });

        // Do we want to switch the Google sign-in?
        expenseTrackingSwitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Let user know...
                AlertDialog.Builder builder = new AlertDialog.Builder(AutomationActivity.this);
                builder.setIcon(R.drawable.btn_google_signin_light_normal_hdpi);
                builder.setTitle(R.string.titleGoogleSignIn);
                builder.setMessage(R.string.textRemoveGoogleSignIn);
                builder.setPositiveButton(R.string.actionSwitch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Close
                        dialog.dismiss();

                        // Revoke token
                        GoogleAuthManager.getInstance().revokeAccess(new GoogleAuthManager.RevokeCallback() {
                            // As with the sharing-context switch, only a successful revoke leads
                            // to the login screen.
                            @Override
                            public void onSuccess() {

                                // Bring up pre-login page
                                Intent loginIntent = new Intent(AutomationActivity.this, GooglePreLoginActivity.class);
                                loginIntent.putExtra("keyObtainGoogleAuthReadEmail", true);
                                loginIntent.putExtra("keyObtainGoogleAuthIntroText",
                                        getString(R.string.textGoogleAuthExpenseTrackingIntro));
                                startActivity(loginIntent);

                            }

                            @Override
                            public void onFailure() {

                                // Log problem
                                Log.e(tag, "Unable to revoke token.");

                            }
                        });

                    }
                });
                builder.setNegativeButton(R.string.actionCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

                // Return true for handle event...
                return (true);

            }
        });

        // Find the toggle
        nightlyReportsSwitch = (Switch) findViewById(R.id.switchNightlyReports);

        // Set initial state
        preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
        boolean nightlyReportsState = preferences.getBoolean("keyNightlyReports", false);
        nightlyReportsSwitch.setChecked(nightlyReportsState);

        // Register for some events...
        nightlyReportsSwitch.setOnClickListener(new View.OnClickListener() {
            // Gated on send-mail access rather than read access; the else branch asks the
            // pre-login screen for the send flag instead.
            public void onClick(View view) {

                // Determine new state
                boolean on = nightlyReportsSwitch.isChecked();

                // Handle event
                if (on) {

                    // Check if we have the necessary information
                    if (GoogleAuthManager.getInstance().canSendMail()) {

                        // Save the state
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(iDidApplication.getInstance());
                        Editor editor = preferences.edit();
                        editor.putBoolean("keyNightlyReports", true);
                        editor.commit();

                        // Update state
                        NightlyReports.getInstance().enable();

                        // Let user know...
                        AlertDialog.Builder builder = new AlertDialog.Builder(AutomationActivity.this);
                        builder.setIcon(R.drawable.ic_menu_friendslist);
                        builder.setTitle(R.string.titleNightlyReports);
                        // String.replace substitutes every literal "sss" in the resource text with
                        // the account email. getEmail() must not return null here, since
                        // String.replace throws NullPointerException for a null replacement.
                        builder.setMessage(getString(R.string.textNightlyReportsIsSet).replace(
                                "sss", GoogleAuthManager.getInstance().getEmail()));
                        builder.setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();

                    } else {

                        // Obtain Google authorization
                        Intent loginIntent = new Intent(AutomationActivity.this, GooglePreLoginActivity.class);
                        // Uses the send-mail flag. The long-press path below repeats these extras
                        // and must stay in step.
                        loginIntent.putExtra("keyObtainGoogleAuthSendEmail", true);
                        loginIntent.putExtra("keyObtainGoogleAuthIntroText",
                                getString(R.string.textGoogleAuthNightlyReportsIntro));
                        startActivity(loginIntent);

                    }

                } else {

                    // Save the state
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(iDidApplication.getInstance());
                    Editor editor = preferences.edit();
                    editor.putBoolean("keyNightlyReports", false);
                    editor.commit();

                    // Update state
                    NightlyReports.getInstance().disable();

                }

            }
        });

        // Do we want to switch the Google sign-in?
        nightlyReportsSwitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Let user know...
                AlertDialog.Builder builder = new AlertDialog.Builder(AutomationActivity.this);
                builder.setIcon(R.drawable.btn_google_signin_light_normal_hdpi);
                builder.setTitle(R.string.titleGoogleSignIn);
                builder.setMessage(R.string.textRemoveGoogleSignIn);
                builder.setPositiveButton(R.string.actionSwitch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Close
                        dialog.dismiss();

                        // Revoke token
                        GoogleAuthManager.getInstance().revokeAccess(new GoogleAuthManager.RevokeCallback() {
                            @Override
                            public void onSuccess() {

                                // Bring up pre-login page
                                Intent loginIntent = new Intent(AutomationActivity.this, GooglePreLoginActivity.class);
                                loginIntent.putExtra("keyObtainGoogleAuthSendEmail", true);
                                loginIntent.putExtra("keyObtainGoogleAuthIntroText",
                                        getString(R.string.textGoogleAuthNightlyReportsIntro));
                                startActivity(loginIntent);

                            }

                            @Override
                            public void onFailure() {

                                // Log problem
                                Log.e(tag, "Unable to revoke token.");

                            }
                        });

                    }
                });
                builder.setNegativeButton(R.string.actionCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

                // Return true for handle event...
                return (true);

            }
        });

        // Find the toggle
        Switch tripCaseSwitch = (Switch) findViewById(R.id.switchTripCase);

        // Set initial state
        preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
        // Backed by "keyPreferenceTripCaseAutoAdd", default false; the off branch below writes the
        // same key.
        final boolean tripCaseState = preferences.getBoolean("keyPreferenceTripCaseAutoAdd", false);
        tripCaseSwitch.setChecked(tripCaseState);

        // Register for some events...
        final Switch finalTripCaseSwitch = tripCaseSwitch;
        // Turning on only opens the filter dialog and writes nothing here; turning off saves false
        // directly. The listener reads the switch through the final copy because an anonymous
        // class can capture only final or effectively final locals.
        tripCaseSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Determine new state
                boolean on = finalTripCaseSwitch.isChecked();

                // Handle event
                if (on) {

                    // Bring up the filter...
                    TripCaseFilterDialog dialog = new TripCaseFilterDialog(AutomationActivity.this);
                    dialog.show();

                } else {

                    // Set the state
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(iDidApplication.getInstance());
                    Editor editor = preferences.edit();
                    editor.putBoolean("keyPreferenceTripCaseAutoAdd", false);
                    editor.commit();

                }

            }
        });

    } // end onCreate

    /**
     * The result of a maker's login started from the home automation list: a sign-in that worked
     * turns the maker on. Insteon hands back its code, which is exchanged for a token first. The
     * list then shows again, under the sign-in's outcome.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7602 && resultCode == RESULT_OK) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return InsteonController.getInstance().requestToken(data.getStringExtra("keyAuthCode"));
                }

                @Override
                protected void onPostExecute(Boolean signedIn) {
                    makerSignedIn(requestCode - 7600, signedIn);
                }
            }.execute();
        } else if (requestCode >= 7600 && requestCode <= 7602) {
            makerSignedIn(requestCode - 7600, resultCode == RESULT_OK);
        }
    }

    private void makerSignedIn(int maker, boolean signedIn) {
        int[] enabled = { R.string.textNestEnabled, R.string.textWinkEnabled, R.string.textTipInsteonActions };
        int[] failed = { R.string.errorNestAuthFailure, R.string.errorWinkLoginFailed, 0 };
        if (signedIn) {
            MakerSettings.getInstance().addInterface(IdidHelper.HOME_AUTOMATION_MAKERS[maker]);
        }
        IdidHelper.openHomeAutomation(this);
        int message = signedIn ? enabled[maker] : failed[maker];
        if (message != 0) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.home_automation_75)
                    .setTitle(R.string.titleHomeAutomation)
                    .setMessage(message)
                    .setPositiveButton(R.string.actionOkay, null)
                    .show();
        }
    }

}
