// Stands in for the network (web services) in runs and tests: the sharing backend ("D2D") at
// auth.example that SharingManager talks to. Sign-in: POST /token (the account follows from the
// authorization code, and each token carries it) and POST /revoke. Relay: POST /devices records the
// push token of the device an account is signed in on; POST /messages stamps the message's data
// with its sender ("sender") and pushes it through Firebase Cloud Messaging (the stand-in in this
// package) to each recipient's devices, or, for a recipient with none, queues it; GET /messages
// hands a device its account's queue and empties it. Voice assistant: POST /answers keeps a
// device's answer to a question, GET /answers?question_id= gives it to the asker.
package network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import network.NetworkStandIn.Request;
import network.NetworkStandIn.Response;

final class SharingBackend implements NetworkStandIn.Service {

	private static final String ACCESS_PREFIX = "d2d.";
	private static final String REFRESH_PREFIX = "d2dr.";

	private final Map<String, JsonArray> queues = new HashMap<String, JsonArray>();
	private final Map<String, List<String>> devices = new HashMap<String, List<String>>();
	private final Map<String, JsonObject> answers = new HashMap<String, JsonObject>();
	private final FirebaseCloudMessaging push;

	SharingBackend(FirebaseCloudMessaging push) {
		this.push = push;
	}

	@Override
	public synchronized Response answer(Request request) throws Exception {
		String path = request.path;
		if (path.equals("/token") && "POST".equals(request.method)) {
			return token(request.form());
		}
		if (path.equals("/revoke") && "POST".equals(request.method)) {
			return email(request.form().get("token")) != null ? Response.json(200, new JsonObject()) : error(400, "invalid_token");
		}
		if (path.equals("/answers") && "GET".equals(request.method)) {
			JsonObject answer = answers.get(request.query.get("question_id"));
			return answer != null ? Response.json(200, answer) : error(404, "no_answer");
		}
		String email = email(request.bearer());
		if (email == null) {
			return error(401, "invalid_token");
		}
		JsonElement body = request.json();
		if (path.equals("/messages") && "GET".equals(request.method)) {
			JsonArray queue = queues.remove(email.toLowerCase());
			return Response.json(200, queue != null ? queue : new JsonArray());
		}
		if (path.equals("/messages") && "POST".equals(request.method) && body != null && body.isJsonObject()
				&& body.getAsJsonObject().has("to") && body.getAsJsonObject().has("data")) {
			JsonObject data = body.getAsJsonObject().getAsJsonObject("data").deepCopy();
			data.addProperty("sender", email);
			for (JsonElement to : body.getAsJsonObject().getAsJsonArray("to")) {
				String recipient = to.getAsString().toLowerCase();
				if (devices.containsKey(recipient) && !devices.get(recipient).isEmpty()) {
					for (String device : devices.get(recipient)) {
						push.send(device, data);
					}
					continue;
				}
				if (!queues.containsKey(recipient)) {
					queues.put(recipient, new JsonArray());
				}
				queues.get(recipient).add(data);
			}
			return Response.json(200, new JsonObject());
		}
		if (path.equals("/devices") && "POST".equals(request.method) && body != null && body.isJsonObject()
				&& body.getAsJsonObject().has("token")) {
			String device = body.getAsJsonObject().get("token").getAsString();
			// A device is signed in to one account at a time.
			for (List<String> tokens : devices.values()) {
				tokens.remove(device);
			}
			if (!devices.containsKey(email)) {
				devices.put(email, new ArrayList<String>());
			}
			devices.get(email).add(device);
			return Response.json(200, new JsonObject());
		}
		if (path.equals("/answers") && "POST".equals(request.method) && body != null && body.isJsonObject()
				&& body.getAsJsonObject().has("question_id")) {
			answers.put(body.getAsJsonObject().get("question_id").getAsString(), body.getAsJsonObject());
			return Response.json(200, new JsonObject());
		}
		return Response.text(404, "Not Found: " + request.method + " " + path);
	}

	private Response token(Map<String, String> form) throws Exception {
		String grant = form.get("grant_type");
		String account;
		JsonObject answer = new JsonObject();
		if ("authorization_code".equals(grant) && form.get("code") != null && !form.get("code").isEmpty()) {
			account = GoogleAccounts.hex("d2d-account:" + form.get("code"), 5);
			answer.addProperty("refresh_token", REFRESH_PREFIX + account + "." + GoogleAccounts.hex("refresh:" + form.get("code"), 8));
		} else if ("refresh_token".equals(grant) && account(form.get("refresh_token")) != null) {
			account = account(form.get("refresh_token"));
		} else {
			return error(400, "invalid_grant");
		}
		answer.addProperty("access_token", ACCESS_PREFIX + account + "." + GoogleAccounts.hex("access:" + form + System.nanoTime(), 8));
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("expires_in", 3600);
		answer.addProperty("email", "friend." + account + "@example.com");
		answer.addProperty("given_name", "Friend");
		answer.addProperty("family_name", account.toUpperCase());
		answer.addProperty("name", "Friend " + account.toUpperCase());
		return Response.json(200, answer);
	}

	// The account's e-mail that a token of ours names, or null.
	private static String email(String token) {
		String account = account(token);
		return account != null ? "friend." + account + "@example.com" : null;
	}

	// The account a token of ours names ("<prefix><account>.<part>"), or null.
	private static String account(String token) {
		if (token == null) {
			return null;
		}
		String rest = token.startsWith(ACCESS_PREFIX) ? token.substring(ACCESS_PREFIX.length())
				: token.startsWith(REFRESH_PREFIX) ? token.substring(REFRESH_PREFIX.length()) : null;
		int dot = rest == null ? -1 : rest.indexOf('.');
		return dot == 10 && rest.substring(0, dot).matches("[0-9a-f]+") ? rest.substring(0, dot) : null;
	}

	private static Response error(int code, String error) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", error);
		return Response.json(code, answer);
	}
}
