package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unnamed.GoogleAuthManager;

/**
 * Explains why Google access is needed before starting authorization. The intro text extra is
 * required: if it is missing or empty, the activity cancels at once.
 */
public class GooglePreLoginActivity extends Activity {

    private static final String TAG = GooglePreLoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_login);

        String text = null;
        final TextView textGoogleLoginIntro = (TextView) findViewById(R.id.textGoogleLoginIntro);
        Intent intent = getIntent();
        text = intent.getStringExtra("keyObtainGoogleAuthIntroText");
        if (text != null && !text.isEmpty()) {
            // Set the text that explains to the user the reason this activity was called.
            textGoogleLoginIntro.setText(text);
            // Setup button to potentially call Google for authorization.
            final Button buttonContinue = (Button) findViewById(R.id.buttonContinue);
            buttonContinue.setOnClickListener(new View.OnClickListener() {

                // User would like to be taken to Google for authorization.
                @Override
                public void onClick(View v) {
                    GoogleAuthManager.getInstance();
                    // Authorization happens outside this activity. Its result does not come back
                    // through this activity's result.
                    GoogleAuthManager.startAuthorization(GooglePreLoginActivity.this);
                    // Close this activity. When the user is done authorizating with Google, they will be redirected back to iDid.
                    GooglePreLoginActivity.this.finish();
                }
            });
        } else {
            // No text, no purpose. Fail.
            Log.e(TAG, "No purpose provided for obtaining Google access.");
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Process the text of the button.
        boolean activate = false;
        // Determine if access was already granted for the requested purpose.
        Intent intent = getIntent();
        // If access for the requested purpose already exists, the button becomes Done and returns
        // RESULT_OK without authorizing again. Either the read or the send purpose is enough.
        activate = intent.getBooleanExtra("keyObtainGoogleAuthReadEmail", false) && GoogleAuthManager.getInstance().canAccessMail();
        if (activate == false) {
            activate = intent.getBooleanExtra("keyObtainGoogleAuthSendEmail", false) && GoogleAuthManager.getInstance().canSendMail();
        }
        if (activate) {
            Button button = (Button) findViewById(R.id.buttonContinue);
            button.setText(R.string.actionDone);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult(true);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back reports RESULT_CANCELED.
        finishWithResult(false);
    }

    /**
     * Activity finish method.
     * @param isProcessed Set to false for user terminated, true when the user is done.
     */
    private void finishWithResult(boolean isProcessed) {
        this.setResult(isProcessed ? RESULT_OK : RESULT_CANCELED);
        this.finish();
    }
}
