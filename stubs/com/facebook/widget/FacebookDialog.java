// Stand-in for the Facebook SDK 3.x FacebookDialog (com.facebook:facebook-android-sdk), which this
// machine lacks: the share dialog is the Facebook app's; presenting it starts that app's platform
// activity with the link to share in the extras, and its answer comes back through
// UiLifecycleHelper.onActivityResult.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {

	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
	private static final String PLATFORM_ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
	private static final int SHARE_REQUEST_CODE = 0xfacf;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A presented dialog whose answer is still to come, known by its request code. */
	public static class PendingCall {
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	/** True when a Facebook app is there to show the dialog. */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return context.getPackageManager().resolveActivity(shareIntent(), 0) != null;
	}

	public PendingCall present() {
		activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
		return new PendingCall(SHARE_REQUEST_CODE);
	}

	private static Intent shareIntent() {
		return new Intent(PLATFORM_ACTION).setPackage(FACEBOOK_APP_PACKAGE).putExtra("request", "share");
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle params = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			params.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			params.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			params.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			params.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			params.putString("picture", picture);
			return this;
		}

		/** Whether the Facebook app should refuse the share when a value is bad. */
		public ShareDialogBuilder setDataErrorsFatal(boolean fatal) {
			params.putBoolean("dataErrorsFatal", fatal);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, shareIntent().putExtras(params));
		}
	}
}
