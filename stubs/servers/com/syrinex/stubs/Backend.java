// Stands in for the app backend's JSON commands (form field json={token,command,data}) at /api/ on the api.*.example hosts.
package com.syrinex.stubs;

import static com.syrinex.stubs.LocalServers.json;
import static com.syrinex.stubs.LocalServers.now;
import static com.syrinex.stubs.LocalServers.o;
import static com.syrinex.stubs.LocalServers.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrinex.stubs.LocalServers.Req;
import com.syrinex.stubs.LocalServers.Res;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All backend state lives in these static fields and is changed only inside route, which
 * LocalServers runs under its LOCK. load must run before handle, or data and stations are still
 * null.
 */
class Backend {
	/** "1234" is the token the app sends before it is activated. */
	static final Map<String, JsonObject> devices = new HashMap<>();
	/**
	 * Holds at most one region per token, so a new ER_NOTIFY_REGION replaces the earlier one.
	 */
	static final Map<String, JsonObject> regions = new HashMap<>();
	/**
	 * Each list stores the request's own data object after "token" is added to it. The size of
	 * newBookings also serves as the booking ID.
	 */
	static final List<JsonObject> feedback = new ArrayList<>(), moovit = new ArrayList<>(), newBookings = new ArrayList<>();
	static JsonObject data, stations;

	static void load() throws IOException {
		data = LocalServers.load("backend.json");
		stations = LocalServers.load("static.json");
		// Registers the pre-activation token with empty device data, so requests sent before
		// ER_ACTIVATE still pass the token check.
		devices.put("1234", new JsonObject());
	}

	static Res handle(Req r) {
		String value = r.p("json");
		if (value == null) return error("missing json field");
		// A json value that is not a JSON object throws here, and serve answers with a 500.
		JsonObject req = JsonParser.parseString(value).getAsJsonObject();
		String cmd = str(req, "command");
		// Missing or non-object data becomes an empty object, so a command that lacks its fields
		// fails its own check instead of throwing.
		JsonObject d = req.has("data") && req.get("data").isJsonObject() ? req.getAsJsonObject("data") : new JsonObject();
		// Activation is the only command taken without a token, so it is tested before the token
		// lookup. The data is stored as sent, under a new 32-hex-character token.
		if ("ER_ACTIVATE".equals(cmd)) {
			if (str(d, "os") == null) return error("missing os");
			String token = LocalServers.newId();
			devices.put(token, d);
			return ok(o("token", token));
		}
		String token = str(req, "token");
		if (token == null || !devices.containsKey(token)) return error("invalid token");
		if (cmd == null) return error("missing command");
		switch (cmd) {
			case "PN_REGISTER_DEVICE_TOKEN":
				if (empty(str(d, "deviceToken"))) return error("missing deviceToken");
				devices.get(token).addProperty("deviceToken", str(d, "deviceToken"));
				return ok(new JsonObject());
			case "ER_TUTORIAL":
				return tutorial(d);
			case "ER_NEWS":
				return ok(o("news", data.get("news")));
			// city checks cityID against the cities list. A known city with no taxis entry gives
			// an empty array.
			case "ER_TAXIS": {
				if (city(d) == null) return error("unknown city");
				JsonElement taxis = data.getAsJsonObject("taxis").get(str(d, "cityID"));
				return ok(o("taxis", taxis == null ? new JsonArray() : taxis));
			}
			case "ER_FEEDBACK":
				if (empty(str(d, "message"))) return error("empty message");
				d.addProperty("token", token);
				feedback.add(d);
				return ok(new JsonObject());
			case "ER_NOTIFY_REGION":
				// num reads missing fields as 0, so an absent radius or time fails the
				// greater-than-zero checks.
				if (!d.has("providersIDs") || !d.has("geoLat") || !d.has("geoLng") || num(d, "radius") <= 0 || num(d, "time") <= 0) return error("invalid region");
				// time is in minutes and is cast to long before scaling. For example, 15 gives now
				// plus 900000 ms, and 1.5 gives only 60000.
				d.addProperty("expires", now() + (long) num(d, "time") * 60000L);
				regions.put(token, d);
				return ok(o("expires", d.get("expires")));
			case "ER_CANCEL_NOTIFY_REGION":
				// Reports whether a region existed for the token, so cancelling twice gives true
				// and then false.
				return ok(o("cancelled", regions.remove(token) != null));
			case "ER_FEEDBACK_MOOVIT":
				d.addProperty("token", token);
				moovit.add(d);
				return ok(new JsonObject());
			case "ER_PROVIDERS":
				return providers(d);
			case "ER_PROVIDERS_STATIC": {
				if (city(d) == null) return error("unknown city");
				JsonElement all = stations.get(str(d, "cityID"));
				Set<Integer> ids = ids(d);
				JsonArray points = new JsonArray();
				// Without providersIDs the id set is empty, so no points match.
				if (all != null) for (JsonElement e : all.getAsJsonArray()) if (ids.contains(e.getAsJsonObject().get("providerID").getAsInt())) points.add(e);
				return ok(o("points", points));
			}
			case "ER_PROVIDERS_AREAS": {
				if (city(d) == null) return error("unknown city");
				JsonElement all = data.getAsJsonObject("areas").get(str(d, "cityID"));
				Set<Integer> ids = ids(d);
				JsonArray areas = new JsonArray();
				if (all != null) for (JsonElement e : all.getAsJsonArray()) {
					int pid = e.getAsJsonObject().get("providerID").getAsInt();
					if (ids.contains(pid)) areas.add(e);
				}
				return ok(o("areas", areas));
			}
			case "ER_NEW_BOOKING":
				if (!d.has("providerID") || !d.has("geoLat") || !d.has("geoLng")) return error("invalid booking");
				d.addProperty("token", token);
				newBookings.add(d);
				// IDs count from 1 in arrival order, so the third accepted booking gets 3.
				return ok(o("bookingID", newBookings.size()));
		}
		return error("unknown command " + cmd);
	}

	/** The city's live vehicles of the asked providers, within the fuel range and seats, booked ones left out. */
	static Res providers(JsonObject d) {
		if (city(d) == null) return error("unknown city");
		// city compared the id as a string; here the same field is read as an int for matching
		// vehicles' "city".
		int city = d.get("cityID").getAsInt();
		Set<Integer> ids = ids(d);
		JsonArray points = new JsonArray();
		for (JsonObject v : Fleet.vehicles) {
			// Only vehicles with an active booking are skipped; cancelled or expired bookings let
			// a vehicle appear again.
			if (v.get("city").getAsInt() != city || !ids.contains(v.get("providerID").getAsInt()) || Fleet.isBooked(v)) continue;
			// The range applies only when the vehicle has fuel and the request has minimumFuel.
			// For example, 20–80 keeps fuel 50 and drops 90. An absent maximumFuel reads as 0.
			if (v.has("fuel") && d.has("minimumFuel") && (num(v, "fuel") < num(d, "minimumFuel") || num(v, "fuel") > num(d, "maximumFuel"))) continue;
			// A missing minimumSeats reads as 0, so every vehicle with seats passes.
			if (v.has("seats") && num(v, "seats") < num(d, "minimumSeats")) continue;
			points.add(v);
		}
		return ok(o("points", points));
	}

	static Res tutorial(JsonObject d) {
		// Sizes are truncated to int, and missing ones read as 0 and are rejected.
		int w = (int) num(d, "displayWidth"), h = (int) num(d, "displayHeight");
		if (w <= 0 || h <= 0 || w > 4096 || h > 4096) return error("invalid display size");
		JsonObject pages = data.getAsJsonObject("tutorial");
		String lang = str(d, "language");
		// Falls back to the "en" list when language is missing or has no entry.
		JsonArray colours = pages.getAsJsonArray(lang != null && pages.has(lang) ? lang : "en");
		JsonArray list = new JsonArray();
		// Each entry is a colour string that Pages.image serves back as a picture. For example,
		// colour c at 720×1280 gives the path /img/c-720x1280.png.
		for (JsonElement c : colours) list.add(o("imageURL", "http://api.tutorial-host.example/img/" + c.getAsString() + "-" + w + "x" + h + ".png"));
		return ok(o("tutorial", list));
	}

	static JsonObject city(JsonObject d) {
		String id = str(d, "cityID");
		// str returns the text of the element, so a numeric cityID 7 and a string "7" both match
		// id 7.
		for (JsonElement c : data.getAsJsonArray("cities")) if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
		return null;
	}

	static Set<Integer> ids(JsonObject d) {
		Set<Integer> s = new HashSet<>();
		if (d.has("providersIDs")) for (JsonElement e : d.getAsJsonArray("providersIDs")) s.add(e.getAsInt());
		return s;
	}

	static double num(JsonObject j, String k) {
		JsonElement e = j.get(k);
		// Missing or JSON-null fields read as 0, and the callers' range checks rely on this.
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	static boolean empty(String s) {
		// A string of only whitespace counts as empty.
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Both replies are HTTP 200; the caller tells them apart by status, and errors carry
	 * data.message.
	 */
	static Res ok(JsonObject data) {
		return json(o("status", "success", "data", data));
	}

	static Res error(String message) {
		return json(o("status", "error", "data", o("message", message)));
	}
}
