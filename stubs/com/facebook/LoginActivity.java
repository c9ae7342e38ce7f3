// Stand-in for the Facebook SDK 3.x LoginActivity (com.facebook:facebook-android-sdk), which this
// machine lacks: the SDK's own web log-in, which a Session falls back to when the phone has no
// Facebook app. It shows Facebook's log-in dialog page for the app id in the manifest's meta-data
// com.facebook.sdk.ApplicationId and answers RESULT_OK once the page redirects with an access
// token, RESULT_CANCELED when the page fails, redirects without one, or there is no app id.
package com.facebook;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginActivity extends Activity {

	static final String REDIRECT_URI = "fbconnect://success";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		String appId = null;
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			appId = metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			appId = null;
		}
		if (appId == null || appId.isEmpty()) {
			finish();
			return;
		}
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				if (url.contains("access_token=")) {
					setResult(RESULT_OK);
				}
				finish();
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				finish();
			}
		});
		setContentView(web);
		web.loadUrl("https://m.facebook.com/dialog/oauth?display=touch&response_type=token&client_id="
				+ Uri.encode(appId) + "&redirect_uri=" + Uri.encode(REDIRECT_URI));
	}
}
