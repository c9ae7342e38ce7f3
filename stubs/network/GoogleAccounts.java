// Stands in for the network (web services) in runs and tests: Google sign-in's token exchange
// (www.googleapis.com/oauth2/v4/token), the account's e-mail (/oauth2/v1/userinfo) and token
// revocation (accounts.google.com/o/oauth2/revoke). Nothing is stored: the account follows from
// the authorization code, and each token carries it, so every answer is derived from the request.
package network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import com.google.gson.JsonObject;

import network.NetworkStandIn.Request;
import network.NetworkStandIn.Response;

final class GoogleAccounts implements NetworkStandIn.Service {

	private static final String ACCESS_PREFIX = "ya29.";
	private static final String REFRESH_PREFIX = "1//";
	// The scopes the app asks for (e-mail address and Gmail), granted in full.
	private static final String GRANTED_SCOPE = "email https://mail.google.com/";

	@Override
	public Response answer(Request request) throws Exception {
		String where = request.url.getHost() + request.path;
		if (where.equals("www.googleapis.com/oauth2/v4/token") && "POST".equals(request.method)) {
			return token(request.form());
		}
		if (where.equals("www.googleapis.com/oauth2/v1/userinfo")) {
			return userInfo(request.bearer());
		}
		if (where.equals("accounts.google.com/o/oauth2/revoke")) {
			String token = request.query.containsKey("token") ? request.query.get("token") : request.form().get("token");
			return account(token) != null ? Response.json(200, new JsonObject()) : error(400, "invalid_token", "Token expired or revoked");
		}
		return Response.text(404, "Not Found: " + where);
	}

	private Response token(Map<String, String> form) throws Exception {
		String grant = form.get("grant_type");
		JsonObject answer = new JsonObject();
		if ("authorization_code".equals(grant)) {
			String code = form.get("code");
			if (code == null || code.isEmpty()) {
				return error(400, "invalid_request", "Missing required parameter: code");
			}
			String account = hex("account:" + code, 5);
			answer.addProperty("access_token", ACCESS_PREFIX + account + "." + hex("access:" + code, 8));
			answer.addProperty("refresh_token", REFRESH_PREFIX + account + "." + hex("refresh:" + code, 8));
		} else if ("refresh_token".equals(grant)) {
			String refresh = form.get("refresh_token");
			String account = refresh != null && refresh.startsWith(REFRESH_PREFIX) ? account(refresh) : null;
			if (account == null) {
				return error(400, "invalid_grant", "Bad Request");
			}
			// A refresh gives a new access token of the same account, and no new refresh token.
			answer.addProperty("access_token", ACCESS_PREFIX + account + "." + hex("access:" + refresh, 8));
		} else {
			return error(400, "unsupported_grant_type", "Invalid grant_type: " + grant);
		}
		answer.addProperty("expires_in", 3599);
		answer.addProperty("scope", GRANTED_SCOPE);
		answer.addProperty("token_type", "Bearer");
		return Response.json(200, answer);
	}

	private Response userInfo(String accessToken) {
		String account = accessToken != null && accessToken.startsWith(ACCESS_PREFIX) ? account(accessToken) : null;
		if (account == null) {
			JsonObject error = new JsonObject();
			error.addProperty("code", 401);
			error.addProperty("message", "Request is missing required authentication credential.");
			error.addProperty("status", "UNAUTHENTICATED");
			JsonObject answer = new JsonObject();
			answer.add("error", error);
			return Response.json(401, answer);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", Long.toString(Long.parseLong(account, 16)));
		answer.addProperty("email", "user." + account + "@example.com");
		answer.addProperty("verified_email", true);
		return Response.json(200, answer);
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

	private static Response error(int code, String error, String description) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", error);
		answer.addProperty("error_description", description);
		return Response.json(code, answer);
	}

	// The first bytes of the text's SHA-256, in hex.
	static String hex(String text, int bytes) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			hex.append(String.format("%02x", digest[i] & 0xff));
		}
		return hex.toString();
	}
}
