/*
 * Completes an authorization flow that returns to this screen. It reads the authorization response
 * from the launching intent and hands its code to the automation manager for exchange. On success
 * the maker_nest interface is added to the maker settings and a confirmation dialog appears. On
 * failure, or when the intent carries no response, the interface is removed and an error dialog
 * appears. Only the dialog's button sets the result, RESULT_OK after success and RESULT_CANCELED
 * otherwise, and finishes the screen, which sets no content view of its own.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import unnamed.MakerSettings;
import net.openid.appauth.AuthorizationResponse;
import unnamed.NestAutomationManager;

public class NestLoggedInActivity extends Activity
{
    private final String TAG = NestLoggedInActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // fromIntent returns null when the intent carries no authorization response, which sends
        // control to the error branch below.
        AuthorizationResponse authIntent = AuthorizationResponse.fromIntent(getIntent());
        if (authIntent != null)
        {
            NestAutomationManager.getInstance().exchangeAuthCode(authIntent.authorizationCode, new NestAutomationManager.AuthCallback() {
                @Override
                public void onSuccess() {
                    // The settings change comes before the isDestroyed check, so it is recorded
                    // even when no dialog can be shown.
                    MakerSettings.getInstance().addInterface("maker_nest");
                    if (isDestroyed()) {
                        // The screen was left while the code was exchanged: no one to tell
                        return;
                    }
                    // A dialog cannot be shown on a destroyed activity, hence the check just
                    // above.
                    new AlertDialog.Builder(NestLoggedInActivity.this)
                            .setCancelable(true)
                            .setIcon(R.drawable.home_automation_75)
                            .setTitle(getString(R.string.titleHomeAutomation))
                            .setMessage(getString(R.string.textNestEnabled))
                            .setPositiveButton(getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }

                @Override
                public void onFailure() {
                    // The failure path also clears the interface, so the settings do not keep it
                    // after a failed exchange.
                    MakerSettings.getInstance().removeInterface("maker_nest");
                    if (isDestroyed()) {
                        return;
                    }
                    new AlertDialog.Builder(NestLoggedInActivity.this)
                            .setCancelable(true)
                            .setIcon(R.drawable.home_automation_75)
                            .setTitle(getString(R.string.titleHomeAutomation))
                            .setMessage(getString(R.string.errorNestAuthFailure))
                            .setPositiveButton(getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
        else
        {
            // Same handling as a failed exchange, done at once because there is no code to
            // exchange.
            MakerSettings.getInstance().removeInterface("maker_nest");
            new AlertDialog.Builder(NestLoggedInActivity.this)
                    .setCancelable(true)
                    .setIcon(R.drawable.home_automation_75)
                    .setTitle(getString(R.string.titleHomeAutomation))
                    .setMessage(getString(R.string.errorNestAuthFailure))
                    .setPositiveButton(getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
