// Stands in for the network (web services) in runs and tests: the smart-home vendors' web APIs that
// NestAutomationManager, WinkController and InsteonController call. Nest: POST
// api.home.nest.com/oauth2/access_token, GET developer-api.nest.com/ (the whole account), PUT
// /devices/thermostats/<id>. Wink: POST winkapi.quirky.com/oauth2/token, GET /users/me/wink_devices,
// PUT /<kind>/<id>/desired_state. Insteon: POST connect.insteon.com/api/v2/oauth2/token, GET
// /api/v2/houses and /devices, POST /api/v2/commands (carried out at once) and GET
// /api/v2/commands/<id>. The account follows from the authorization code and each token carries it;
// an account's home is made on first use from the small layout below, and every change made through
// the API stays for later requests.
package network;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import network.NetworkStandIn.Request;
import network.NetworkStandIn.Response;

final class SmartHome implements NetworkStandIn.Service {

	/** Homes by "<vendor token prefix>|<token>". */
	private final Map<String, JsonObject> homes = new HashMap<String, JsonObject>();
	private final Map<Long, JsonObject> insteonCommands = new HashMap<Long, JsonObject>();
	private long nextCommandId = 1;

	@Override
	public synchronized Response answer(Request request) throws Exception {
		String host = request.url.getHost();
		if (host.equals("api.home.nest.com")) {
			return "/oauth2/access_token".equals(request.path) && "POST".equals(request.method)
					? token("c.", request.form().get("grant_type"), request.form().get("code")) : notFound(request);
		}
		if (host.equals("developer-api.nest.com")) {
			return nest(request);
		}
		if (host.equals("winkapi.quirky.com")) {
			if ("/oauth2/token".equals(request.path) && "POST".equals(request.method)) {
				JsonElement body = request.json();
				JsonObject form = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
				return token("wink.", text(form, "grant_type"), text(form, "code"));
			}
			return wink(request);
		}
		if (host.equals("connect.insteon.com")) {
			return "/api/v2/oauth2/token".equals(request.path) && "POST".equals(request.method)
					? token("insteon.", request.form().get("grant_type"), request.form().get("code")) : insteon(request);
		}
		return notFound(request);
	}

	private Response token(String prefix, String grant, String code) throws Exception {
		if (!"authorization_code".equals(grant) || code == null || code.isEmpty()) {
			return error(400, "invalid_grant");
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("access_token", prefix + GoogleAccounts.hex("account:" + code, 5));
		answer.addProperty("expires_in", 315360000);
		answer.addProperty("token_type", "bearer");
		return Response.json(200, answer);
	}

	/** The home of the account the bearer token names, made on first use; null without a token of the vendor. */
	private JsonObject home(Request request, String prefix) {
		String token = request.bearer();
		if (token == null || !token.startsWith(prefix) || token.length() == prefix.length()) {
			return null;
		}
		JsonObject home = homes.get(prefix + "|" + token);
		if (home == null) {
			home = newHome(prefix);
			homes.put(prefix + "|" + token, home);
		}
		return home;
	}

	private static JsonObject newHome(String prefix) {
		JsonObject home = new JsonObject();
		if (prefix.equals("c.")) {
			JsonObject thermostat = new JsonObject();
			thermostat.addProperty("device_id", "peyiJNo0IldT2YlIVtYaGQ");
			thermostat.addProperty("name", "Hallway");
			thermostat.addProperty("structure_id", "VqFabWH21nwVyd4RWgJgNb");
			thermostat.addProperty("ambient_temperature_f", 70);
			thermostat.addProperty("target_temperature_f", 68);
			thermostat.addProperty("target_temperature_low_f", 66);
			thermostat.addProperty("target_temperature_high_f", 74);
			thermostat.addProperty("hvac_mode", "heat");
			thermostat.addProperty("can_heat", true);
			thermostat.addProperty("can_cool", true);
			JsonObject thermostats = new JsonObject();
			thermostats.add("peyiJNo0IldT2YlIVtYaGQ", thermostat);
			JsonObject devices = new JsonObject();
			devices.add("thermostats", thermostats);
			JsonObject structure = new JsonObject();
			structure.addProperty("structure_id", "VqFabWH21nwVyd4RWgJgNb");
			structure.addProperty("name", "Home");
			structure.addProperty("away", "home");
			JsonArray ids = new JsonArray();
			ids.add("peyiJNo0IldT2YlIVtYaGQ");
			structure.add("thermostats", ids);
			JsonObject structures = new JsonObject();
			structures.add("VqFabWH21nwVyd4RWgJgNb", structure);
			home.add("devices", devices);
			home.add("structures", structures);
		} else if (prefix.equals("wink.")) {
			JsonArray data = new JsonArray();
			data.add(winkDevice("light_bulb_id", "101", "Porch Light", "powered", false, "brightness", 1.0));
			data.add(winkDevice("binary_switch_id", "102", "Fan", "powered", false, null, 0));
			data.add(winkDevice("lock_id", "103", "Front Door", "locked", true, "battery", 0.9));
			data.add(winkDevice("garage_door_id", "104", "Garage", "position", 0.0, null, 0));
			home.add("data", data);
		} else {
			JsonObject house = new JsonObject();
			house.addProperty("HouseID", 1);
			house.addProperty("HouseName", "Home");
			JsonArray houses = new JsonArray();
			houses.add(house);
			JsonObject lamp = new JsonObject();
			lamp.addProperty("DeviceID", 201);
			lamp.addProperty("DeviceName", "Lamp");
			lamp.addProperty("HouseID", 1);
			lamp.addProperty("DevCat", 1);
			lamp.addProperty("InsteonID", "1A2B3C");
			lamp.addProperty("level", 0);
			JsonArray devices = new JsonArray();
			devices.add(lamp);
			home.add("HouseList", houses);
			home.add("DeviceList", devices);
		}
		return home;
	}

	private static JsonObject winkDevice(String idKey, String id, String name, String field, Object value, String other, double otherValue) {
		JsonObject device = new JsonObject();
		device.addProperty(idKey, id);
		device.addProperty("name", name);
		JsonObject reading = new JsonObject();
		reading.addProperty("connection", true);
		if (value instanceof Boolean) {
			reading.addProperty(field, (Boolean) value);
		} else {
			reading.addProperty(field, (Number) value);
		}
		if (other != null) {
			reading.addProperty(other, otherValue);
		}
		device.add("last_reading", reading);
		return device;
	}

	private Response nest(Request request) {
		JsonObject home = home(request, "c.");
		if (home == null) {
			return error(401, "unauthorized");
		}
		if ("/".equals(request.path) && "GET".equals(request.method)) {
			return Response.json(200, home);
		}
		String prefix = "/devices/thermostats/";
		if (request.path.startsWith(prefix) && "PUT".equals(request.method)) {
			JsonObject thermostat = home.getAsJsonObject("devices").getAsJsonObject("thermostats")
					.getAsJsonObject(request.path.substring(prefix.length()));
			JsonElement body = request.json();
			if (thermostat == null) {
				return error(404, "not_found");
			}
			if (body == null || !body.isJsonObject()) {
				return error(400, "invalid_json");
			}
			JsonObject change = body.getAsJsonObject();
			if (change.has("hvac_mode") && !change.get("hvac_mode").getAsString().matches("heat|cool|heat-cool|eco|off")) {
				return error(400, "invalid_hvac_mode");
			}
			for (Map.Entry<String, JsonElement> field : change.entrySet()) {
				if (!field.getKey().matches("hvac_mode|target_temperature_f|target_temperature_low_f|target_temperature_high_f")) {
					return error(400, "read_only_field: " + field.getKey());
				}
				thermostat.add(field.getKey(), field.getValue());
			}
			return Response.json(200, change);
		}
		return notFound(request);
	}

	private Response wink(Request request) {
		JsonObject home = home(request, "wink.");
		if (home == null) {
			return error(401, "unauthorized");
		}
		if ("/users/me/wink_devices".equals(request.path) && "GET".equals(request.method)) {
			return Response.json(200, home);
		}
		String[] parts = request.path.split("/");
		// "/<kind>/<id>/desired_state": kind light_bulbs, binary_switches, locks or garage_doors.
		if (parts.length == 4 && parts[3].equals("desired_state") && "PUT".equals(request.method)) {
			String idKey = parts[1].equals("binary_switches") ? "binary_switch_id" : parts[1].replaceAll("s$", "") + "_id";
			for (JsonElement element : home.getAsJsonArray("data")) {
				JsonObject device = element.getAsJsonObject();
				if (device.has(idKey) && device.get(idKey).getAsString().equals(parts[2])) {
					JsonElement body = request.json();
					if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("desired_state")) {
						return error(400, "desired_state missing");
					}
					for (Map.Entry<String, JsonElement> field : body.getAsJsonObject().getAsJsonObject("desired_state").entrySet()) {
						device.getAsJsonObject("last_reading").add(field.getKey(), field.getValue());
					}
					JsonObject answer = new JsonObject();
					answer.add("data", device);
					return Response.json(200, answer);
				}
			}
			return error(404, "not_found");
		}
		return notFound(request);
	}

	private Response insteon(Request request) {
		String apiKey = request.headers.get("Authentication");
		JsonObject home = home(request, "insteon.");
		if (apiKey == null || !apiKey.startsWith("APIKey ") || home == null) {
			return error(401, "unauthorized");
		}
		if ("/api/v2/houses".equals(request.path)) {
			JsonObject answer = new JsonObject();
			answer.add("HouseList", home.get("HouseList"));
			return Response.json(200, answer);
		}
		if ("/api/v2/devices".equals(request.path)) {
			JsonObject answer = new JsonObject();
			answer.add("DeviceList", home.get("DeviceList"));
			return Response.json(200, answer);
		}
		if ("/api/v2/commands".equals(request.path) && "POST".equals(request.method)) {
			JsonElement body = request.json();
			JsonObject command = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
			JsonObject record = new JsonObject();
			record.addProperty("id", nextCommandId);
			record.add("command", command);
			JsonObject device = null;
			for (JsonElement element : home.getAsJsonArray("DeviceList")) {
				if (command.has("device_id") && element.getAsJsonObject().get("DeviceID").getAsLong() == command.get("device_id").getAsLong()) {
					device = element.getAsJsonObject();
				}
			}
			String verb = text(command, "command");
			if (device == null || verb == null || !verb.matches("on|off|get_status")) {
				record.addProperty("status", "failed");
			} else {
				if (verb.equals("on")) {
					device.addProperty("level", command.has("level") ? command.get("level").getAsInt() : 100);
				} else if (verb.equals("off")) {
					device.addProperty("level", 0);
				}
				JsonObject response = new JsonObject();
				response.addProperty("level", device.get("level").getAsInt());
				record.addProperty("status", "succeeded");
				record.add("response", response);
			}
			insteonCommands.put(nextCommandId++, record);
			return Response.json(202, record);
		}
		if (request.path.startsWith("/api/v2/commands/")) {
			JsonObject record = insteonCommands.get(Long.valueOf(request.path.substring("/api/v2/commands/".length())));
			return record != null ? Response.json(200, record) : error(404, "not_found");
		}
		return notFound(request);
	}

	private static String text(JsonObject object, String name) {
		return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
	}

	private static Response notFound(Request request) {
		return Response.text(404, "Not Found: " + request.url.getHost() + request.path);
	}

	private static Response error(int code, String error) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", error);
		return Response.json(code, answer);
	}
}
