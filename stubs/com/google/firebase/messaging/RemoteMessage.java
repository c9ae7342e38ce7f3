// Stand-in for Firebase's RemoteMessage (firebase-messaging), which this machine lacks: one push
// message, read from the extras of the intent that carried it: "from" is the sender, keys starting
// "gcm.notification." make up the notification part ("gcm.notification.body" its text), and the
// other string extras, apart from the keys starting "google." or "gcm.", are the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private static final String NOTIFICATION_PREFIX = "gcm.notification.";

	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras == null ? new Bundle() : extras;
	}

	public String getFrom() {
		return extras.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	/** The notification part, or null when the message has none. */
	public Notification getNotification() {
		for (String key : extras.keySet()) {
			if (key.startsWith(NOTIFICATION_PREFIX)) {
				return new Notification(extras.getString(NOTIFICATION_PREFIX + "body"));
			}
		}
		return null;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
