/*
 * Runs an OAuth2 authorization-code login in an in-app WebView and returns the code to the caller.
 * onCreate builds the authorize URL from a client id, a state value, response type "code" and a
 * redirect URI under the app's own scheme, loads it and shows the WebView. When the page tries to
 * navigate to that scheme, shouldOverrideUrlLoading takes the "code" query parameter, puts it in a
 * "keyAuthCode" extra and finishes with RESULT_OK. If instead a finished page's URL contains
 * "error=", the activity ends with RESULT_CANCELED. WinkActivity reads this result.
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

import java.net.URLEncoder;

import unnamed.IdidHelper;

public class WinkLoginActivity extends Activity {
    protected static final String TAG = WinkLoginActivity.class.getSimpleName();

    /**
     * Set together with authDone once the redirect is caught, so onPageFinished returns the same
     * result if it runs after the redirect.
     */
    private Intent authIntent = null;
    private boolean authDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Indicate that we would like to be able to show progress in the
        // title bar.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        WebView webView = new WebView(this);
        // JavaScript is switched on for the login pages loaded below.
        webView.getSettings().setJavaScriptEnabled(true);

        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // Activities and WebViews measure progress with different scales.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a toast is shown; the activity stays open and sets no result here.
                Toast.makeText(activity, "Login failed: " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (authDone) {
                    setResult(RESULT_OK, authIntent);
                    finish();
                } else {
                    Uri nextUri = Uri.parse(url);
                    // A plain substring test: a finished URL that carries an error parameter, such
                    // as error=access_denied, cancels the login and logs the parameter's value.
                    if (url.contains("error=")) {
                        String error = nextUri.getQueryParameter("error");
                        Log.e(TAG, "Login failed: " + error);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // Matches the scheme used in redirect_uri below; returning true stops the WebView
                // from trying to load that address.
                if (url.startsWith("com.norbetix.idid.oauth2")) {
                    result = true;
                    try {
                        Uri uri = Uri.parse(url);
                        authIntent = new Intent();
                        authIntent.putExtra("keyAuthCode",
                                uri.getQueryParameter("code"));
                        authDone = true;
                        setResult(RESULT_OK, authIntent);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return result;
            }
        });

        StringBuilder request = new StringBuilder();
        request.append("https://winkapi.quirky.com/oauth2/authorize?");
        String key, value;
        //
        // Who we are:
        //
        try {
            key = URLEncoder.encode("client_id", "utf-8");
            value = URLEncoder.encode("YOUR_WINK_CLIENT_ID", "utf-8");
            request.append(key).append("=").append(value).append("&");
            //
            // Current state:
            //
            key = URLEncoder.encode("state", "utf-8");
            // The state value is the current time in milliseconds.
            value = URLEncoder.encode(Long.toString(System.currentTimeMillis()), "utf-8");
            request.append(key).append("=").append(value).append("&");
            //
            // Authorization request type:
            //
            key = URLEncoder.encode("response_type", "utf-8");
            value = URLEncoder.encode("code", "utf-8");
            request.append(key).append("=").append(value).append("&");
            //
            // Where to go back:
            //
            key = URLEncoder.encode("redirect_uri", "utf-8");
            // Encodes to com.norbetix.idid.oauth2%3A%2F%2Faccess_token, the address that
            // shouldOverrideUrlLoading watches for.
            value = URLEncoder.encode("com.norbetix.idid.oauth2".concat("://access_token"), "utf-8");
            request.append(key).append("=").append(value);

        } catch (Exception ex) {
            // If encoding throws, the URL built so far is still loaded below.
            IdidHelper.logException(TAG, ex);
        }
        webView.loadUrl(request.toString());
        setContentView(webView);
    }
}
