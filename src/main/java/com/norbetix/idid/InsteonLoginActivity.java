/*
 * Runs an OAuth2 authorization-code login inside a WebView and hands the resulting code back to
 * the calling activity. onCreate builds the authorization request with a random state value and
 * loads it. The WebViewClient's shouldOverrideUrlLoading catches the redirect to the callback
 * address, checks the returned state, puts the code in a result Intent under "keyAuthCode" and
 * finishes with RESULT_OK. Load errors, and finished pages whose URL carries an error parameter,
 * finish with RESULT_CANCELED. The codeReceived flag and resultIntent are shared between the
 * redirect handler and onPageFinished.
 */
package com.norbetix.idid;

import android.annotation.SuppressLint;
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

import java.math.BigInteger;
import java.security.SecureRandom;

import unnamed.IdidHelper;
import unnamed.UrlBuilder;

public class InsteonLoginActivity extends Activity {

	protected static final String logTag = InsteonLoginActivity.class
			.getSimpleName();
	private Intent resultIntent = null;
	private boolean codeReceived = false;
	/**
	 * 130 random bits from SecureRandom written in radix 32, so at most 26 characters; the same
	 * value must come back in the redirect's state parameter.
	 */
	private final String state = new BigInteger(130, new SecureRandom())
			.toString(32);

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);

		final Activity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
				// 10000, so 50% becomes 5000.
				activity.setProgress(progress * 100);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast
						.makeText(activity, "Login failed: " + description,
								Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// codeReceived is only set by the redirect handler; if a page still finishes
				// afterwards, the activity finishes again with the stored code.
				if (codeReceived) {
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					Uri uri = Uri.parse(url);
					// Any finished URL containing "error=" anywhere counts as a failed login; the
					// error parameter's value is only logged.
					boolean error = url.contains("error=");
					if (error) {
						Log.e(logTag, "Login failed: "
								+ uri.getQueryParameter("error"));
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the callback address itself; every
				// other URL returns false and loads normally.
				if (url.startsWith("http://app-callback.example/oauth2")) {
					try {
						Uri uri = Uri.parse(url);
						// A missing state parameter yields null, which also fails this equals
						// check.
						if (!state.equals(uri.getQueryParameter("state"))) {
							Log.e(logTag, "Login failed: state mismatch");
							setResult(Activity.RESULT_CANCELED);
							finish();
							return true;
						}
						resultIntent = new Intent();
						String code = uri.getQueryParameter("code");
						resultIntent.putExtra("keyAuthCode", code);
						codeReceived = true;
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					} catch (Exception ex) {
						// A parsing exception is only printed; the method still returns true, so
						// the callback address is not loaded.
						ex.printStackTrace();
					}

					return true;

				}

				return false;
			}
		});

		try {
			UrlBuilder ub = new UrlBuilder(
					"https://connect.insteon.com/api/v2/oauth2/auth");
			ub.addParam("client_id",
					"YOUR_INSTEON_CLIENT_ID");
			ub.addParam("state", state);
			ub.addParam("response_type", "code");
			ub.addParam("redirect_uri", "http://app-callback.example/oauth2");
			webView.loadUrl(ub.toString());
			setContentView(webView);
		} catch (Exception ex) {
			IdidHelper.logException(logTag, ex);
		}

	}
}
