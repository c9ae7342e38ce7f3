/*
 * Shares an event, coupons or the app through the Facebook share dialog, chosen by the action of
 * the launching intent. onCreate sets up a UiLifecycleHelper with a status callback and opens the
 * active session when it is not open yet. Once a session is open, handleIntent builds a Bundle of
 * name, caption, description, link and picture, and presentShareDialog turns it into a dialog
 * tracked by the helper. Every lifecycle method forwards to the helper, and the handled flag lets
 * the intent act at most once.
 */
package com.norbetix.idid;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import unnamed.CalendarEvent2;
import unnamed.IdidHelper;

public class FacebookWrapperActivity extends iDidBaseActivity {

	private final static String logTag = FacebookWrapperActivity.class.getSimpleName();
	/**
	 * Must receive each lifecycle call so that session state and pending dialog results reach this
	 * activity.
	 */
	private UiLifecycleHelper lifecycleHelper;

	/**
	 * Set on the first handleIntent call; any later call finishes the activity instead of sharing
	 * again.
	 */
	private boolean handled = false;

	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// States that are not open, such as a closed or failed login, are ignored here.
			if (state.isOpened()) {
				handleIntent();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lifecycleHelper = new UiLifecycleHelper(this, statusCallback);
		lifecycleHelper.onCreate(savedInstanceState);

		// Shares at once when a session is already open; otherwise sharing waits for the status
		// callback.
		ensureSessionOpen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		lifecycleHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lifecycleHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		lifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Errors are logged only, and completion needs no work.
		lifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {

			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e(logTag, String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			}
		});

		// The activity finishes after any result has been passed on, success or error. A login
		// result that opened the session waits for the share dialog instead.
		Session session = Session.getActiveSession();
		if (requestCode != Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE || session == null || !session.isOpened()) {
			finish();
		}
	}

	private void ensureSessionOpen() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			handleIntent();
		} else {
			// Allows the login UI; its outcome arrives through onActivityResult and then the
			// status callback.
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	private void handleIntent() {

		if (handled) {
			finish();
		} else {
			handled = true;

			Intent intent = getIntent();
			if (intent != null) {
				// Facebook Dialogs
				if (intent.getAction().equals("0.com.norbetix.idid.action.facebook.share.event")) {

					// Place details are optional JSON; when missing or empty, place stays null and
					// shareEvent falls back to the event's location text.
					String jsonString = intent.getStringExtra("keyPlaceDetails");
					PlaceDetail place = null;
					if (jsonString != null && !jsonString.isEmpty()) {
						place = PlaceDetail.fromJson(jsonString);
					}

					ContentValues data = (ContentValues) intent.getParcelableExtra("keyIDidEventValues");
					CalendarEvent2 event = new CalendarEvent2(data);
					shareEvent(event, place);
				} else if (intent.getAction().equals("1.com.norbetix.idid.action.facebook.share.coupon")) {

					ArrayList<ContentValues> values = intent.getParcelableArrayListExtra("keyCouponValues");
					// Each coupon entry presents its own share dialog.
					for (ContentValues extra : values) {
						Coupon coupon = new Coupon(extra);
						shareCoupon(coupon);
					}
				} else if (intent.getAction().equals("2.com.norbetix.idid.action.facebook.share.app")) {
					shareApp();
				}
			}
		}
	}

	private void shareApp() {

		Bundle bundle = new Bundle();

		bundle.putString("name", getString(R.string.textSharingiDidApp));
		bundle.putString("caption", getString(R.string.textSharingiDidAppAbout));
		bundle.putString("description", getString(R.string.textSharingiDidAppDescription));
		bundle.putString("link", getString(R.string.textSharingiDidWebsite));
		bundle.putString("picture", getString(R.string.textSharingiDidAppImageLink));

		presentShareDialog(bundle);
	}

	private void shareCoupon(Coupon coupon) {

		Bundle bundle = new Bundle();

		StringBuilder name = new StringBuilder();
		// The coupon name is prefixed only when it is non-empty and not already in the title,
		// ignoring case. Name "Cafe" with title "Cafe latte deal" gives the title alone; with
		// title "Free muffin" it gives "Cafe: Free muffin".
		if (coupon.getName() != null && !coupon.getName().isEmpty() && !coupon.getTitle().toLowerCase().contains(coupon.getName().toLowerCase())) {
			name.append(coupon.getName()).append(": ").append(coupon.getTitle());
		} else {
			name.append(coupon.getTitle());
		}

		bundle.putString("name", name.toString());
		bundle.putString("caption", getString(R.string.textSharingCouponOnFacebook));

		StringBuilder description = new StringBuilder();
		if (coupon.getInfo() != null && !coupon.getInfo().isEmpty()) {
			description.append(coupon.getInfo());
		}

		if (coupon.getExpirationDateAsString() != null && !coupon.getExpirationDateAsString().isEmpty()) {
			// Expiration text follows the info directly, with no separator.
			description.append(coupon.getExpirationDateAsString());
		}
		bundle.putString("description", description.toString());

		// Either value may be null; presentShareDialog skips null link and picture keys.
		bundle.putString("link", coupon.getUriAsString());
		bundle.putString("picture", coupon.getImageUriAsString());

		presentShareDialog(bundle);
	}

	private void shareEvent(CalendarEvent2 event, PlaceDetail place) {

		Bundle bundle = new Bundle();

		bundle.putString("name", event.getTitle());
		bundle.putString("caption", getString(R.string.textSharingEventOnFacebook));

		if (place != null) {
			// When a place is known, the description is left empty and the link is the place URL.
			bundle.putString("description", "");
			bundle.putString("link", place.getUrl());
			bundle.putString("picture", buildStreetViewUrl(IdidHelper.normalizeUrlQuery(place.getFormattedAddress())));
		} else {
			// No description key is put here, so the builder receives null for it.
			String address = event.getLocationText();
			if (address != null && !address.isEmpty()) {
				// Street View image used as both link and picture
				String imageLink = buildStreetViewUrl(IdidHelper.normalizeUrlQuery(address));
				bundle.putString("link", imageLink);
				bundle.putString("picture", imageLink);
			}
		}

		presentShareDialog(bundle);
	}

	private void presentShareDialog(Bundle params) {
		if (FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this);
			// A key missing from the bundle reads as null.
			builder.setName(params.getString("name")).setCaption(params.getString("caption")).setDescription(params.getString("description")).build();
			if (params.getString("link") != null) {
				builder.setLink(params.getString("link"));
			}
			if (params.getString("picture") != null) {
				builder.setPicture(params.getString("picture"));
			}
			// Lets the dialog go ahead despite data errors instead of failing.
			builder.setDataErrorsFatal(false);
			// Tracking routes the dialog's result back through onActivityResult to the helper
			// callback.
			lifecycleHelper.trackPendingDialogCall(builder.build().present());
		} else {
			// Without a Facebook app able to present the dialog, the user sees a toast and the
			// activity closes.
			Toast.makeText(this, getString(R.string.errorNoFacebookApp), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private String buildStreetViewUrl(String address) {
		if (address == null || address.isEmpty()) {
			// A null URL leaves the link and picture keys null, so they are skipped.
			return null;
		} else {
			// normalizeUrlQuery is applied to the given address before it goes into the location
			// parameter of a 200x200 image request.
			return "http://maps.googleapis.com/maps/api/streetview?size=200x200&location=" + IdidHelper.normalizeUrlQuery(address) + "&sensor=true&";
		}
	}
}
