/*
 * Runs an OAuth authorization-code login inside a WebView and finishes with RESULT_OK or
 * RESULT_CANCELED, depending on whether the automation manager exchanged the returned code.
 * onCreate makes a fresh random state value, builds the authorization URL with it and the redirect
 * address, and loads that URL. shouldOverrideUrlLoading catches the redirect, rejects it when its
 * state differs from ours and otherwise exchanges the code. onPageFinished exchanges a stored code
 * not yet handled, or cancels when a loaded URL reports an error. The authHandled flag shared by
 * these callbacks keeps one code from being exchanged twice.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.SecureRandom;

import unnamed.IdidHelper;
import unnamed.NestAutomationManager;
import unnamed.UrlBuilder;

public class NestLoginActivity extends Activity
{
    private static final String TAG = NestLoginActivity.class.getSimpleName();
    /**
     * Code taken from the redirect; null until one arrives.
     */
    private String authCode = null;
    private boolean authHandled = false;
    /**
     * Random value sent with the request and compared with the state that comes back on the
     * redirect.
     */
    private String oauthState = null;

    private static String newOAuthState()
    {
        // Sixteen random bytes become 32 lowercase hex digits, two per byte.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // The masks undo sign extension: byte 0xA5 is -91, -91 >> 4 is -6, and -6 & 0xF is 10,
            // giving 'a', while -91 & 0xF is 5, so the pair is a5.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on every create, so a recreated screen starts a new login with a new state.
        authCode = null;
        authHandled = false;
        oauthState = newOAuthState();

        final Activity activity = this;

        // requestFeature must run before setContentView, which is why the content view is set
        // last.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebView reports progress as 0 to 100, while window progress runs 0 to 10000, so
                // 50 becomes 5000.
                activity.setProgress(newProgress * 100);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a toast is shown; the screen stays open.
                Toast.makeText(activity, "Login failed: " + description,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Exchanges here only a code that was stored but not marked handled, as when an
                // exception in shouldOverrideUrlLoading stopped before the flag was set.
                if (NestLoginActivity.this.authHandled == false && NestLoginActivity.this.authCode != null)
                {
                    NestAutomationManager.getInstance().exchangeAuthCode(NestLoginActivity.this.authCode, new NestAutomationManager.AuthCallback()
                    {
                        @Override
                        public void onSuccess() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailure() {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                    NestLoginActivity.this.authHandled = true;
                }
                else
                {
                    Uri uri = Uri.parse(url);
                    // The whole URL is searched for error=, then the error parameter is read out
                    // for the log.
                    if (url.contains("error="))
                    {
                        Log.e(TAG, "Login failed: " + uri.getQueryParameter("error"));
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the redirect address is intercepted; every other URL, including the login
                // pages, loads normally.
                if (url.startsWith("https://oauth.example/redirectForOAuth"))
                {
                    // handle the redirect URL (with auth code) by exchanging the code
                    try
                    {
                        Uri uri = Uri.parse(url);

                        // A missing or different state means the redirect does not answer the
                        // request made in onCreate, so the login is cancelled without any
                        // exchange.
                        if (NestLoginActivity.this.oauthState == null || !NestLoginActivity.this.oauthState.equals(uri.getQueryParameter("state")))
                        {
                            Log.e(TAG, "Login failed: state mismatch");
                            NestLoginActivity.this.authHandled = true;
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            return true;
                        }

                        // Stored before the exchange, so onPageFinished can still pick it up if
                        // the call below throws.
                        NestLoginActivity.this.authCode = uri.getQueryParameter("code");
                        NestAutomationManager.getInstance().exchangeAuthCode(NestLoginActivity.this.authCode, new NestAutomationManager.AuthCallback()
                        {
                            @Override
                            public void onSuccess() {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailure() {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                        NestLoginActivity.this.authHandled = true;
                    }
                    catch (Exception e)
                    {
                        IdidHelper.logException(TAG, e);
                    }

                    return true;    // redirect handled here, the webview does not load it
                }

                return false;   //uri not handled, webview will continue to handle this
            }
        });

        // The query carries the client id, the state from onCreate, a request for an authorization
        // code, and the redirect address that shouldOverrideUrlLoading watches for.
        UrlBuilder ub = new UrlBuilder("https://home.nest.com/login/oauth2");
        ub.addParam("client_id", "YOUR_NEST_CLIENT_ID")
          .addParam("state", oauthState)
          .addParam("response_type", "code")
          .addParam("redirect_uri", "https://oauth.example/redirectForOAuth");

        webView.loadUrl(ub.toString());
        setContentView(webView);
    }
}
