// Stand-in for AppAuth's AuthorizationService (net.openid:appauth), which this machine lacks.
// Performing a request opens its address in the browser and keeps the request with the two
// PendingIntents given. When the provider sends the browser to the redirect address,
// RedirectUriReceiverActivity hands that address back: a code with the request's state sends the
// completion PendingIntent with the response in its extras (AuthorizationResponse.fromIntent);
// anything else sends the cancel PendingIntent.
package net.openid.appauth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AuthorizationService {

	private static final String TAG = AuthorizationService.class.getSimpleName();

	private static AuthorizationRequest pendingRequest = null;
	private static PendingIntent pendingCompleted = null;
	private static PendingIntent pendingCanceled = null;

	private final Context context;

	public AuthorizationService(Context context) {
		this.context = context;
	}

	public void performAuthorizationRequest(AuthorizationRequest request, PendingIntent completedIntent, PendingIntent canceledIntent) {
		synchronized (AuthorizationService.class) {
			pendingRequest = request;
			pendingCompleted = completedIntent;
			pendingCanceled = canceledIntent;
		}
		Intent browser = new Intent(Intent.ACTION_VIEW, request.toUri());
		if (!(context instanceof Activity)) {
			browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(browser);
	}

	/** Ends the pending request with the redirect address the browser was sent to. */
	static void completeAuthorization(Context context, Uri redirect) {
		AuthorizationRequest request;
		PendingIntent completed;
		PendingIntent canceled;
		synchronized (AuthorizationService.class) {
			request = pendingRequest;
			completed = pendingCompleted;
			canceled = pendingCanceled;
			pendingRequest = null;
			pendingCompleted = null;
			pendingCanceled = null;
		}
		if (request == null) {
			Log.w(TAG, "Redirect without a pending authorization request");
			return;
		}
		String code = redirect == null ? null : redirect.getQueryParameter("code");
		String state = redirect == null ? null : redirect.getQueryParameter("state");
		boolean stateMatches = request.state == null ? state == null : request.state.equals(state);
		try {
			if (code != null && stateMatches) {
				completed.send(context, 0, new AuthorizationResponse(code, state).toIntent());
			} else if (canceled != null) {
				canceled.send();
			}
		} catch (PendingIntent.CanceledException ex) {
			Log.w(TAG, "Authorization result not delivered", ex);
		}
	}
}
