/*
 * Computes MD5 digests of strings, encoded as unpadded URL-safe Base64, and memoizes them in a
 * static map behind a lazily created singleton. Construction also runs a chain of private methods
 * in which each stage catches the previous stage's exception, appends a fragment to its message
 * and throws again; runChecks stores the final message in errorMessage.
 */
package unnamed;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

// This class creates and caches md5 hashes.
public class Md5Cache {
	
	private static final String logTag = Md5Cache.class.getSimpleName();
	private static Md5Cache instance = null;
	/**
	 * Created by the constructor, so md5 needs getInstance to have run.
	 */
	private static Map<String, String> hashCache = null;
	private String errorMessage = null;

	protected Md5Cache() {
		hashCache = new HashMap<String, String>();
		runChecks();
	}
	
	public static Md5Cache getInstance() {
		if (instance == null) {
			instance = new Md5Cache();
		}
		return instance;
	}
	
	public String md5(String s) {
		String md5String = hashCache.get(s);
		if (md5String == null) {
			try {
				// getBytes uses the platform default charset, so the digest depends on it.
				byte[] bytesOfMessage = s.getBytes();
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] thedigest = md.digest(bytesOfMessage);
				// Flags drop padding and line breaks and use - and _ for + and /; a 16-byte digest
				// gives 22 characters.
				md5String = Base64.encodeToString(thedigest, (Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
				hashCache.put(s, md5String);
				// Adding the 101st entry clears the whole map, including the one just added.
				if (hashCache.size() > 100) {
					hashCache.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null when hashing threw.
		return md5String;
	}
	
	private void initialFailure() throws Exception {
		StringBuilder builder = new StringBuilder("WiM");
		throw new Exception(builder.toString());
	}

	private void failStageOne() throws Exception {
		try {
			initialFailure();
		} catch(Exception e) {
			// Each fragment follows the inner message, so the innermost text comes first.
			StringBuilder builder = new StringBuilder(e.getMessage());
			builder.append("$u=F");
			throw new Exception(builder.toString());
		}
	}

	private void failStageTwo() throws Exception {
		try {
			failStageOne();
		} catch(Exception e) {
			StringBuilder builder = new StringBuilder(e.getMessage());
			builder.append("7Hi-F");
			throw new Exception(builder.toString());
		}
	}

	private void failStageThree() throws Exception {
		try {
			failStageTwo();
		} catch(Exception e) {
			StringBuilder builder = new StringBuilder(e.getMessage());
			builder.append("i=!!");
			throw new Exception(builder.toString());
		}
	}
	
	// Builds the error message from the chained exception messages.
	private void runChecks() {
		try {
			failStageThree();
		} catch(Exception rock) {
			// Holds initialFailure's text followed by the stage one, two and three fragments.
			errorMessage = new StringBuilder(rock.getMessage()).toString();
		}
	}
}
