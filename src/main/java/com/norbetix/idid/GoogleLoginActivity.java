/*
 * Runs a Google OAuth authorization-code sign-in inside an embedded WebView. onCreate generates a
 * random state, builds the authorization URL with the requested scopes and loads it.
 * shouldOverrideUrlLoading intercepts the redirect, checks the state and captures the code. A
 * later onPageFinished hands the code to GoogleAuthManager for the token exchange and finishes
 * with the outcome. The fields authCode, scope, state and loginStarted carry data between these
 * callbacks.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.SecureRandom;

import unnamed.GoogleAuthManager;
import unnamed.SharingManager;
import unnamed.UrlBuilder;

public class GoogleLoginActivity extends Activity {

    private static final String TAG = GoogleLoginActivity.class.getSimpleName();
    /**
     * Set only by the redirect handler. A non-null value while loginStarted is false is what
     * triggers the token request.
     */
    private String authCode = null;
    private String scope = null;
    private String state = null;
    /**
     * Keeps the token exchange from starting twice, since onPageFinished can fire for several
     * pages.
     */
    private boolean loginStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize.
        authCode = null;
        scope = null;
        // A new state is made on each onCreate, so only a redirect answering this instance's
        // request passes the comparison.
        state = newState();
        loginStarted = false;

        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        WebView webView = new WebView(this);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                // WebView reports 0 to 100, while the window progress bar expects 0 to 10000,
                // hence the factor. For example, 50 becomes 5000.
                GoogleLoginActivity.this.setProgress(progress * 100);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only shows a toast; the activity stays open.
                Toast.makeText(GoogleLoginActivity.this, "Login failed: " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Start the login process using OAuth.
                if (!loginStarted && authCode != null) {
                    GoogleAuthManager.getInstance().requestToken(authCode, new GoogleAuthManager.TokenCallback() {
                        @Override
                        public void onSuccess() {
                            // Set scope.
                            GoogleAuthManager.getInstance().setScope(scope);
                            // Login success.
                            GoogleLoginActivity.this.setResult(RESULT_OK);
                            GoogleLoginActivity.this.finish();
                        }

                        @Override
                        public void onFailure() {
                            // Login failed.
                            GoogleLoginActivity.this.setResult(RESULT_CANCELED);
                            GoogleLoginActivity.this.finish();
                        }
                    });
                    // Set right after the request is issued, so further page finishes during the
                    // exchange do not start another one.
                    loginStarted = true;
                } else {
                    // Check for an error parameter in the URL.
                    Uri finalUri = Uri.parse(url);
                    // Any finished page whose URL contains error= ends the activity as cancelled.
                    // The error parameter is only logged.
                    if (url.contains("error=")) {
                        Log.e(TAG, "Login failed: " + finalUri.getQueryParameter("error"));
                        // Login failed.
                        GoogleLoginActivity.this.setResult(RESULT_CANCELED);
                        GoogleLoginActivity.this.finish();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                final String REDIRECT_URI = "com.norbetix.idid";
                boolean ignore = false;
                // Only URLs starting with the package name are treated as the redirect. Returning
                // true keeps WebView from loading them.
                if (url.startsWith(REDIRECT_URI)) {
                    // Authorization is successful or not.
                    // Return auth code.
                    try {
                        Uri redirectUri = Uri.parse(url);
                        String returnedState = redirectUri.getQueryParameter("state");
                        // The returned state must equal the one sent. A mismatch or a missing
                        // state finishes as cancelled without reading the code.
                        if (state != null && state.equals(returnedState)) {
                            authCode = redirectUri.getQueryParameter("code");
                            // A redirect with the right state but no code means authorization was
                            // refused or failed, so it finishes as cancelled.
                            if (authCode == null) {
                                Log.e(TAG, "Login failed: " + redirectUri.getQueryParameter("error"));
                                GoogleLoginActivity.this.setResult(RESULT_CANCELED);
                                GoogleLoginActivity.this.finish();
                            }
                        } else {
                            Log.e(TAG, "Authorization response does not match the request.");
                            GoogleLoginActivity.this.setResult(RESULT_CANCELED);
                            GoogleLoginActivity.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ignore = true;
                }
                return ignore;
            }
        });

        final String AUTH_BASE_URL = "https://accounts.google.com/o/oauth2/v2/auth";
        final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

        /**
         * Generate scope.
         */
        StringBuilder sb = new StringBuilder();
        Intent intent = getIntent();
        // email is always requested. The Gmail scope is added when it is already granted or when
        // the intent asks to read or send mail.
        sb.append("email");

        // Determine if we have the scope for reading Gmail or we want to acquire it.
        if (GoogleAuthManager.getInstance().hasScope("https://mail.google.com/")
                || intent.getBooleanExtra("keyObtainGoogleAuthReadEmail", false)) {
            sb.append(" ").append("https://mail.google.com/");
        }

        // Determine if we have the scope for sending Gmail or we want to acquire it.
        if (GoogleAuthManager.getInstance().hasScope("https://mail.google.com/")
                || intent.getBooleanExtra("keyObtainGoogleAuthSendEmail", false)) {
            sb.append(" ").append("https://mail.google.com/");
        }

        // Kept in a field so onSuccess stores exactly the scope that was requested.
        scope = sb.toString();

        UrlBuilder builder = new UrlBuilder(AUTH_BASE_URL);
        // Requests the authorization-code flow with prompt=consent, so Google shows the consent
        // screen every time. login_hint pre-fills the account with the address SharingManager
        // reports.
        builder.addParam("client_id", CLIENT_ID)
                .addParam("state", state)
                .addParam("response_type", "code")
                .addParam("scope", scope)
                .addParam("redirect_uri", GoogleAuthManager.REDIRECT_URI)
                .addParam("prompt", "consent")
                .addParam("login_hint", SharingManager.getInstance().getEmail());

        webView.loadUrl(builder.toString());

        setContentView(webView);
    }

    /**
     * Turns 16 SecureRandom bytes into 32 lowercase hex digits. Masking with 0xff stops negative
     * bytes from printing sign-extended, so byte -1 prints as ff.
     */
    private static String newState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
