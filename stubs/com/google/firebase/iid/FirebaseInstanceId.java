// Stand-in for Firebase's FirebaseInstanceId (firebase-iid, the 9.x-17.x API), which this machine
// lacks. The push server that issues tokens is not here: the stand-in makes one random token per
// process, which the app stores and hands to its own backend as it would a real one.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token = null;

	private FirebaseInstanceId() {
	}

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				hex.append(String.format("%02x", b & 0xff));
			}
			token = hex.toString();
		}
		return token;
	}
}
