/*
 * Completes a login when the activity is opened with an AppAuth authorization response in its
 * intent. The authorization code is exchanged for a token through WinkController on a background
 * thread. On success MAKER_WINK is added to MakerSettings, and on failure it is removed. In both
 * cases a dialog tells the user, and its OK button finishes with RESULT_OK or RESULT_CANCELED. An
 * intent without a response is treated as a failed login at once.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import unnamed.MakerSettings;
import net.openid.appauth.AuthorizationResponse;
import unnamed.WinkController;

public class WinkLoggedInActivity extends Activity {

    private final String TAG = WinkLoggedInActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fromIntent returns null when the intent carries no authorization response, which sends
        // control to the failure branch below.
        final AuthorizationResponse authIntent = AuthorizationResponse.fromIntent(getIntent());
        if (authIntent != null) {
            new AsyncTask<Void, Boolean, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result = false;
                    if (WinkController.getInstance().requestToken(authIntent.authorizationCode)) {
                        result = true;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        // The interface is recorded before the destroyed check, so a successful
                        // exchange is kept even when no dialog can be shown.
                        MakerSettings.getInstance().addInterface(iDidDevice.MAKER_WINK);
                        if (isDestroyed()) {
                            // The screen was left while the code was exchanged: no one to tell
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                WinkLoggedInActivity.this);
                        // The result is set only from the OK button, after the message has been
                        // shown.
                        builder.setCancelable(true)
                        .setIcon(R.drawable.home_automation_75)
                        .setTitle(getString(R.string.titleHomeAutomation))
                        .setMessage(getString(R.string.textWinkEnabled))
                        .setPositiveButton(getString(R.string.actionOkay), 
                                new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // On failure the interface is removed, so MakerSettings does not list a
                        // maker whose token exchange failed.
                        MakerSettings.getInstance().removeInterface(iDidDevice.MAKER_WINK);
                        // As on success, a destroyed screen gets no dialog, since a dialog cannot
                        // be shown on a destroyed activity.
                        if (isDestroyed()) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                WinkLoggedInActivity.this);
                        builder.setCancelable(true)
                        .setIcon(R.drawable.home_automation_75)
                        .setTitle(getString(R.string.titleHomeAutomation))
                        .setMessage(getString(R.string.errorWinkLoginFailed))
                        .setPositiveButton(getString(R.string.actionOkay), 
                                new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                
            }.execute();
        }else{
            // No authorization response reached this activity, so the login is treated as failed
            // without any network call.
            MakerSettings.getInstance().removeInterface(iDidDevice.MAKER_WINK);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    WinkLoggedInActivity.this);
            builder.setCancelable(true)
            .setIcon(R.drawable.home_automation_75)
            .setTitle(getString(R.string.titleHomeAutomation))
            .setMessage(getString(R.string.errorWinkLoginFailed))
            .setPositiveButton(getString(R.string.actionOkay), 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
