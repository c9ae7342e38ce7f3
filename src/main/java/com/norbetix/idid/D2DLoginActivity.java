/*
 * Runs an authorization-code sign-in inside an embedded WebView and finishes with RESULT_OK or
 * RESULT_CANCELED. onCreate makes a random state value, builds the authorize URL and loads it.
 * shouldOverrideUrlLoading catches redirects to the app's own prefix, checks their state and
 * stores the code. A later onPageFinished passes that code once to
 * SharingManager.exchangeAuthCode, whose callback closes the screen. The fields authCode, state
 * and loginStarted carry data between these WebView callbacks, so their order matters.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.SecureRandom;

import unnamed.Md5Cache;
import unnamed.SharingManager;
import unnamed.UrlBuilder;
import unnamed.IdidHelper;

public class D2DLoginActivity extends Activity {
    private static final String TAG = D2DLoginActivity.class.getSimpleName();
    /**
     * Filled in only by shouldOverrideUrlLoading, after a redirect's state matched, and read in
     * onPageFinished to start the exchange.
     */
    private String authCode = null;
    /**
     * A new value on each onCreate, sent in the authorize URL; a redirect is accepted only if it
     * carries the same value back.
     */
    private String state = null;
    /**
     * onPageFinished can fire many times, and this flag keeps the code from being exchanged more
     * than once.
     */
    private boolean loginStarted = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        authCode = null;
        loginStarted = false;
        state = newState();
        
        final Activity activity = this;
        // Android requires window features to be requested before setContentView, which is why
        // this comes before the WebView is attached at the end of onCreate.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Window progress runs from 0 to 10000 while WebView reports 0 to 100, hence the
                // factor: 50 becomes 50 * 100 = 5000.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
            	// A load error only shows a toast; the activity stays open and sets no result.
            	Toast.makeText(activity, "Login failed: " + description,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The exchange starts on the first page finish after a code was captured. Until
                // then, each finished page is checked for an error in its URL.
                if(false == loginStarted && null != authCode) {

                	SharingManager.getInstance().exchangeAuthCode(authCode, new SharingManager.RefreshCallback() {
						@Override
						public void onSuccess() {
				            // The same self-contact check as after sign-in elsewhere: a missing or
				            // unnamed contact shows a notice but still returns RESULT_OK.
				            FriendInfo self = FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
			                if(null == self || null == self.getDisplayName() || self.getDisplayName().isEmpty()){
								new AlertDialog.Builder(D2DLoginActivity.this)
							    	.setIcon(R.drawable.ic_menu_allfriends)
					            	.setMessage(getString(R.string.textNoContactForSelf))
					            	.setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int id) {
								            	D2DLoginActivity.this.setResult(RESULT_OK);
						    	    		    D2DLoginActivity.this.finish();
								            }
								      })
								      .show();	
							}
			                else {
								D2DLoginActivity.this.setResult(RESULT_OK);
								D2DLoginActivity.this.finish();
			                }


							
						}
				    	
						@Override
						public void onFailure() {
							D2DLoginActivity.this.setResult(RESULT_CANCELED);
				    		D2DLoginActivity.this.finish();
						}
				    });	
                    // Set right after the asynchronous call is issued, so later page finishes skip
                    // the exchange even while it is still running.
                    loginStarted = true;
                }
                else {
                    Uri uri = Uri.parse(url);
                    // This is a plain substring test on the whole URL, so any URL containing
                    // "error=" anywhere cancels the sign-in.
                    if (url.contains("error=")) {
                        Log.e(TAG, "Login failed: " + uri.getQueryParameter("error"));
                        D2DLoginActivity.this.setResult(RESULT_CANCELED);
                		D2DLoginActivity.this.finish();
                	} 
                }
            }
                        
            @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean shouldOverride = false;
                // Returning true stops the WebView from loading the app redirect itself. All other
                // URLs return false and load normally.
                if (url.startsWith("com.norbetix.idid")){
                    shouldOverride = true;
                    Uri uri;
					try {
						uri = Uri.parse(url);
						// A redirect whose state is missing or different is dropped: authCode
						// stays null and the activity stays open.
						if (null != state && state.equals(uri.getQueryParameter("state"))) {
							authCode = uri.getQueryParameter("code");
							// A matching redirect without a code counts as a refusal; its error
							// parameter is logged and the sign-in is cancelled.
							if (null == authCode) {
								Log.e(TAG, "Login failed: " + uri.getQueryParameter("error"));
								D2DLoginActivity.this.setResult(RESULT_CANCELED);
								D2DLoginActivity.this.finish();
							}
						}
					} catch (Exception e) {
						IdidHelper.logException(TAG,e);
					} 
                }
                return shouldOverride;
            }
        });
        
        UrlBuilder url = new UrlBuilder("https://auth.example/authorize");
        url.addParam("client_id", "YOUR_CLIENT_ID")
        .addParam("state", state)
        .addParam("response_type", "code")
        .addParam("scope", "basic")
        .addParam("redirect_uri", SharingManager.REDIRECT_URI);
        // Unless the calendar account is of the local type, the calendar account name is passed as
        // login_hint to prefill the sign-in.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("keyCalendarAccountType",null).equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL)){
        	url.addParam("login_hint",
        			PreferenceManager.getDefaultSharedPreferences(this).getString("keyCalendarAccountName",null));
        }
        String loginUrl = url.toString();
        webView.loadUrl(loginUrl);
        setContentView(webView);
    }

    /**
     * Fills 16 bytes from SecureRandom and writes each as two lowercase hex digits, giving 32
     * characters. Formatter treats negative bytes as unsigned, so byte 10 becomes "0a" and byte -1
     * becomes "ff".
     */
    private static String newState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
