/*
 * Makes sure WinkController holds an access token and reports the outcome as this activity's
 * result. Without a token, it starts WinkLoginActivity for request 6500 and takes the
 * authorization code from the returned "keyAuthCode" extra. It then exchanges that code for a
 * token on a background thread and finishes with RESULT_OK only when the exchange succeeds.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import unnamed.WinkController;

public class WinkActivity extends Activity {
    private static final String TAG = WinkActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WinkController.getInstance().hasAccessToken()) {
            Intent intent = new Intent(this, WinkLoginActivity.class);
            startActivityForResult(intent, 6500);
        } else {
            // A token is already present, so the activity closes at once with success and never
            // shows a screen of its own.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6500) {
            if (resultCode == RESULT_OK) {
                final String authCode = data.getStringExtra("keyAuthCode");
                // A missing or empty code ends with RESULT_CANCELED, without calling
                // WinkController.
                if (authCode != null && !authCode.isEmpty()) {
                    new AsyncTask<Void, Boolean, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            Boolean result = false;
                            // requestToken runs in doInBackground, off the main thread;
                            // onPostExecute then sets the result on the main thread before
                            // finishing.
                            if (WinkController.getInstance().requestToken(authCode)) {
                                result = true;
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                setResult(RESULT_OK);
                            } else {
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        }

                    }.execute();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            // Results for any other request code are reported as success.
            setResult(RESULT_OK);
            finish();
        }
    }
}
