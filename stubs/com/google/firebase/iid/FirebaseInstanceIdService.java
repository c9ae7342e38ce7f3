// Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid, the 9.x-17.x API), which this
// machine lacks: the service that hears of a new instance-id token. Each start (the manifest
// routes com.google.firebase.INSTANCE_ID_EVENT here) calls onTokenRefresh on a worker thread, as
// the push client does when its token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	/** Called when the token may have changed; FirebaseInstanceId.getToken() gives the current one. */
	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					onTokenRefresh();
				} finally {
					stopSelf(startId);
				}
			}
		}, "FirebaseInstanceIdService").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
