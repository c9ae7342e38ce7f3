// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging), which this machine lacks:
// the service that receives push messages. Each start (the manifest routes
// com.google.firebase.MESSAGING_EVENT here) turns the intent's extras into a RemoteMessage and
// hands it to onMessageReceived on a worker thread, one message after another.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (intent != null) {
						onMessageReceived(new RemoteMessage(intent.getExtras()));
					}
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
