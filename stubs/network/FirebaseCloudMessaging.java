// Stands in for the network in runs and tests: Firebase Cloud Messaging's push server
// (fcm.googleapis.com). A server (here the sharing backend) hands it a data message for a device's
// registration token, and the message waits for that device. A phone's own link to the push server
// (Play services) is played by the host: GET /device/messages?token= gives the messages waiting for
// that token, each {"from": sender id, "data": {...}}, and empties its queue.
package network;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import network.NetworkStandIn.Request;
import network.NetworkStandIn.Response;

final class FirebaseCloudMessaging implements NetworkStandIn.Service {

	// The sender id that pushes carry, as a project's number does.
	private static final String SENDER_ID = "1000000000001";

	private final Map<String, JsonArray> queues = new HashMap<String, JsonArray>();

	/** Queues a data message for the device's token; as FCM does, it turns each value into a string. */
	synchronized void send(String token, JsonObject data) {
		JsonObject strings = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
			JsonElement value = entry.getValue();
			strings.addProperty(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
		JsonObject push = new JsonObject();
		push.addProperty("from", SENDER_ID);
		push.add("data", strings);
		if (!queues.containsKey(token)) {
			queues.put(token, new JsonArray());
		}
		queues.get(token).add(push);
	}

	@Override
	public synchronized Response answer(Request request) {
		if (request.path.equals("/device/messages") && "GET".equals(request.method) && request.query.get("token") != null) {
			JsonArray queue = queues.remove(request.query.get("token"));
			return Response.json(200, queue != null ? queue : new JsonArray());
		}
		return Response.text(404, "Not Found: " + request.method + " " + request.path);
	}
}
