/*
 * Handles the redirect that ends a Google sign-in. It reads the authorization response from the
 * launching intent, exchanges its code for a token through GoogleAuthManager, and reports the
 * outcome in a dialog. On success it saves the requested scope from an intent extra and picks a
 * message based on the read-mail or send-mail flags. The activity sets RESULT_OK or
 * RESULT_CANCELED and finishes only when the user taps the dialog's button.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.GoogleAuthManager;
import net.openid.appauth.AuthorizationResponse;

public class GoogleLoggedInActivity extends Activity {

    private final String TAG = GoogleLoggedInActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the authorization code to request the access token for Google API.
        AuthorizationResponse intent = AuthorizationResponse.fromIntent(getIntent());
        // fromIntent returns null when the intent carries no authorization response, which sends
        // control to the failure dialog in the else branch.
        if (intent != null) {
            // Use the authorization code to request the access token.
            GoogleAuthManager.getInstance().requestToken(intent.authorizationCode, new GoogleAuthManager.TokenCallback() {
                @Override
                public void onSuccess() {
                    // Persist the scope that was given to us while we have the intent.
                    if (GoogleLoggedInActivity.this.getIntent() != null && GoogleLoggedInActivity.this.getIntent().getStringExtra("keyGoogleAuthScope") != null) {
                        // The scope is saved only after the token exchange succeeds, so a failed
                        // exchange never calls setScope.
                        String scope = GoogleLoggedInActivity.this.getIntent().getStringExtra("keyGoogleAuthScope");
                        GoogleAuthManager.getInstance().setScope(scope);
                    } else {
                        Log.w(TAG, "Unable to save scope.");
                    }
                    // Let the user know login was successful and send back proper response.
                    Intent intent = GoogleLoggedInActivity.this.getIntent();
                    int messageId = R.string.textGoogleSignInSuccessful;
                    // The read-mail check runs second, so when both flags are set the
                    // expense-tracking message is shown.
                    if (intent.getBooleanExtra("keyObtainGoogleAuthSendEmail", false)) {
                        messageId = R.string.textGoogleSignInSuccessfulForHomeAutomation;
                    }
                    if (intent.getBooleanExtra("keyObtainGoogleAuthReadEmail", false)) {
                        messageId = R.string.textGoogleSignInSuccessfulForExpenseTracking;
                    }
                    // The result and finish happen only in the positive-button handler. Cancelling
                    // the dialog closes it without either.
                    new AlertDialog.Builder(GoogleLoggedInActivity.this)
                            .setCancelable(true)
                            .setIcon(R.drawable.home_automation_75)
                            .setTitle(GoogleLoggedInActivity.this.getString(R.string.titleHomeAutomation))
                            .setMessage(GoogleLoggedInActivity.this.getString(messageId))
                            .setPositiveButton(GoogleLoggedInActivity.this.getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close dialog box.
                                    dialog.dismiss();
                                    // Terminate activity.
                                    GoogleLoggedInActivity.this.setResult(RESULT_OK);
                                    GoogleLoggedInActivity.this.finish();
                                }
                            })
                            .create()
                            .show();
                }

                // The token exchange failed, so the same dialog layout is reused with the failure
                // text and a cancelled result.
                @Override
                public void onFailure() {
                    // Alert user and exit.
                    new AlertDialog.Builder(GoogleLoggedInActivity.this)
                            .setCancelable(true)
                            .setIcon(R.drawable.home_automation_75)
                            .setTitle(GoogleLoggedInActivity.this.getString(R.string.titleHomeAutomation))
                            .setMessage(GoogleLoggedInActivity.this.getString(R.string.textGoogleSignInFailed))
                            .setPositiveButton(GoogleLoggedInActivity.this.getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close dialog box.
                                    dialog.dismiss();
                                    GoogleLoggedInActivity.this.setResult(RESULT_CANCELED);
                                    // Terminate activity.
                                    GoogleLoggedInActivity.this.finish();
                                }
                            })
                            .create()
                            .show();
                }
            });
        } else {
            // No auth code.
            new AlertDialog.Builder(GoogleLoggedInActivity.this)
                    .setCancelable(true)
                    .setIcon(R.drawable.home_automation_75)
                    .setTitle(GoogleLoggedInActivity.this.getString(R.string.titleHomeAutomation))
                    .setMessage(GoogleLoggedInActivity.this.getString(R.string.textGoogleSignInFailed))
                    .setPositiveButton(GoogleLoggedInActivity.this.getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Close dialog box.
                            dialog.dismiss();
                            GoogleLoggedInActivity.this.setResult(RESULT_CANCELED);
                            // Terminate activity.
                            GoogleLoggedInActivity.this.finish();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
