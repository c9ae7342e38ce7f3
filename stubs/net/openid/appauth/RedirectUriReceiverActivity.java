// Stand-in for AppAuth's RedirectUriReceiverActivity (net.openid:appauth), which this machine
// lacks: the activity the browser opens with the redirect address at the end of a sign-in; it
// hands the address to AuthorizationService and closes. The manifest routes the redirect scheme
// here.
package net.openid.appauth;

import android.app.Activity;
import android.os.Bundle;

public class RedirectUriReceiverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AuthorizationService.completeAuthorization(this, getIntent().getData());
		finish();
	}
}
