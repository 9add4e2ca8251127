// Stands in for the car2go API at https://www.car2go.com/api/: OAuth 1.0a (PLAINTEXT) login page and tokens, v2.1 accounts and bookings.
package com.syrinex.stubs;

import static com.syrinex.stubs.LocalServers.json;
import static com.syrinex.stubs.LocalServers.o;
import static com.syrinex.stubs.LocalServers.str;
import static com.syrinex.stubs.LocalServers.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrinex.stubs.Fleet.Booking;
import com.syrinex.stubs.LocalServers.Req;
import com.syrinex.stubs.LocalServers.Res;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Car2Go {
	static final String KEY = "syrinex", SECRET = "syrinex-secret";
	static final Map<String, Token> tokens = new HashMap<>();

	static class Token {
		String secret = LocalServers.newId(), callback, verifier, user;
		boolean access;
	}

	static Res handle(Req r) {
		if (r.path.equals("/c2g/callback")) return page("Login complete", "<p>You can go back to the app.</p>");
		if (r.path.equals("/api/authorize")) return authorize(r);
		Map<String, String> oa = oauth(r);
		Token t = tokens.get(oa.get("oauth_token"));
		if (!KEY.equals(oa.get("oauth_consumer_key"))) return unauthorized("consumer_key_unknown");
		if (!"PLAINTEXT".equals(oa.get("oauth_signature_method")) || !(SECRET + "&" + (t == null ? "" : t.secret)).equals(oa.get("oauth_signature")))
			return unauthorized("signature_invalid");
		if (r.path.equals("/api/reqtoken")) {
			Token rt = new Token();
			rt.callback = oa.getOrDefault("oauth_callback", "oob");
			String id = "RT" + LocalServers.newId();
			tokens.put(id, rt);
			return form("oauth_token=" + id + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
		}
		if (r.path.equals("/api/accesstoken")) {
			if (t == null || t.access || t.verifier == null || !t.verifier.equals(oa.get("oauth_verifier"))) return unauthorized("token_rejected");
			tokens.remove(oa.get("oauth_token"));
			Token at = new Token();
			at.access = true;
			at.user = t.user;
			String id = "AT" + LocalServers.newId();
			tokens.put(id, at);
			return form("oauth_token=" + id + "&oauth_token_secret=" + at.secret);
		}
		if (t == null || !t.access) return unauthorized("token_rejected");
		JsonObject acc = Providers.account("car2go", t.user);
		Booking active = Fleet.activeOf("car2go", t.user);
		if (r.path.equals("/api/v2.1/accounts") && r.method.equals("GET"))
			return json(o("account", acc.get("accounts"), "returnValue", result(0, "Operation successful.")));
		if (r.path.equals("/api/v2.1/bookings") && r.method.equals("POST")) {
			JsonObject account = null;
			for (JsonElement e : acc.getAsJsonArray("accounts")) if (e.getAsJsonObject().get("accountId").getAsString().equals(r.p("account"))) account = e.getAsJsonObject();
			JsonObject car = Fleet.find("vin", r.p("vin"));
			if (account == null) return json(o("returnValue", result(4, "Account not valid")));
			if (car == null || car.get("providerID").getAsInt() != 100) return json(o("returnValue", result(2, "Vehicle not found")));
			if (Fleet.isBooked(car)) return json(o("returnValue", result(5, "Vehicle not available")));
			if (active != null) return json(o("returnValue", result(6, "Booking limit reached")));
			Booking b = Fleet.book("car2go", t.user, car, 30);
			b.account = account;
			return json(o("booking", new JsonObject[] {booking(b)}, "returnValue", result(0, "Booking created")));
		}
		if (r.path.equals("/api/v2.1/booking") && r.method.equals("GET")) {
			if (active == null) return json(o("booking", new JsonArray(), "returnValue", result(3, "No bookings")));
			return json(o("booking", new JsonObject[] {booking(active)}, "returnValue", result(0, "Operation successful.")));
		}
		if (r.path.startsWith("/api/v2.1/booking/") && r.method.equals("DELETE")) {
			if (active == null || !r.path.endsWith("/" + active.id)) return json(o("cancelBooking", new JsonArray(), "returnValue", result(2, "Booking not found")));
			active.cancelled = true;
			return json(o("cancelBooking", new JsonObject[] {o("bookingId", active.id, "cancellationFee", 0, "cancelFeeCurrency", "EUR")},
					"returnValue", result(0, "Booking cancelled")));
		}
		return json(404, o("returnValue", result(1, "Unknown resource")));
	}

	static Res authorize(Req r) {
		String id = r.p("oauth_token");
		Token t = id == null ? null : tokens.get(id);
		if (t == null || t.access) return page("car2go", "<p>Invalid request token.</p>");
		String message = "";
		if (r.method.equals("POST")) {
			if (Providers.check("car2go", r.p("username"), r.p("password"))) {
				t.user = r.p("username");
				t.verifier = "V" + LocalServers.newId().substring(0, 10);
				Res res = text(302, "text/html; charset=UTF-8", "");
				// An "oob" callback still gets a redirect, to a Location beginning "oob?", whereas
				// OAuth 1.0a has the server show the verifier to the user when the callback is out
				// of band.
				res.location = t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + id + "&oauth_verifier=" + t.verifier;
				return res;
			}
			message = "<p class=\"message\">Wrong username or password</p>";
		}
		return page("car2go login", message + "<form method=\"post\" action=\"/api/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + id
				+ "\"><p><input name=\"username\" placeholder=\"Username\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
				+ "<p><button type=\"submit\">Log in</button></p></form>");
	}

	/** OAuth parameters from the Authorization header, the query and a form body. */
	static Map<String, String> oauth(Req r) {
		Map<String, String> m = new HashMap<>();
		for (String k : r.params.keySet()) if (k.startsWith("oauth_")) m.put(k, r.p(k));
		String h = r.headers.getFirst("Authorization");
		if (h != null && h.startsWith("OAuth ")) {
			Matcher x = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
			while (x.find()) m.put(x.group(1), URLDecoder.decode(x.group(2), StandardCharsets.UTF_8));
		}
		return m;
	}

	static JsonObject booking(Booking b) {
		JsonObject c = b.car;
		return o("bookingId", b.id, "reservationTime", o("timeInMillis", b.start), "expirationTime", o("timeInMillis", b.end), "account", b.account,
				"vehicle", o("numberPlate", str(c, "plates"), "vin", str(c, "vin"), "address", str(c, "address"), "fuel", c.get("fuel"),
						"engineType", "CE", "interior", str(c, "interior"), "exterior", str(c, "exterior"),
						"position", o("latitude", c.get("geoLat"), "longitude", c.get("geoLng"), "address", str(c, "address"))));
	}

	static JsonObject result(int code, String description) {
		return o("code", code, "description", description);
	}

	static Res form(String s) {
		return text(200, "application/x-www-form-urlencoded", s);
	}

	static Res unauthorized(String problem) {
		return text(401, "text/plain", "oauth_problem=" + problem);
	}

	static Res page(String title, String body) {
		return text(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>");
	}
}
