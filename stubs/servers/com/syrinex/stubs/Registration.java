// Stands in for the app's registration API under https://api.app-backend.example/registration/ (users, tokens, services, licences).
package com.syrinex.stubs;

import static com.syrinex.stubs.LocalServers.json;
import static com.syrinex.stubs.LocalServers.o;
import static com.syrinex.stubs.LocalServers.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syrinex.stubs.LocalServers.Req;
import com.syrinex.stubs.LocalServers.Res;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Registration {
	static final String BASE = "/registration/";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);
	static final String[] PERSONAL = {"first_name", "last_name", "sex", "birthday", "birth_state", "birth_town", "birth_province", "security_number",
			"mobile_prefix", "mobile_number", "home_city", "home_province", "home_state", "home_address", "home_number", "home_cap"};
	static final String[] LICENSE = {"number", "name", "authority", "release_date", "release_state", "valid_until", "license_type", "release_city"};
	static final List<String> WITH_TOKEN = Arrays.asList("user_logout", "user_status", "user_update_pushtoken", "user_change_password",
			"user_add_personal_data", "user_add_license", "user_save_redeem_code", "user_service_status", "user_service_modify_info",
			"service_register", "user_service_register", "user_ignore_service", "ignore_service");
	static JsonObject data;
	static final List<JsonObject> users = new ArrayList<>();
	/** api token → user record: {password, city, user, personal_data, license, services, service_status}. */
	static final Map<String, JsonObject> tokens = new HashMap<>();

	static void load() throws IOException {
		data = LocalServers.load("registration.json");
		for (JsonElement e : data.getAsJsonArray("users")) users.add(e.getAsJsonObject());
	}

	static Res handle(Req r) {
		String ep = r.path.substring(BASE.length()).replace('/', '_');
		switch (ep) {
			case "services":
				return json(o("states", data.get("states"), "services", data.get("services")));
			case "legal_terms":
				return json(o("terms", data.get("legal_terms")));
			case "license_states":
				return json(o("states", data.get("license_states")));
			case "license_authorities":
				return json(o("authorities", data.get("license_authorities")));
			case "user_create":
				return create(r);
			case "user_login": {
				JsonObject u = user(r.p("identity"));
				if (u == null) return json(400, o("status", "Error", "error", "User not found"));
				if (!str(u, "password").equals(r.p("password"))) return json(400, o("status", "Error", "error", "Wrong password"));
				return json(o("status", "OK", "token", login(u)));
			}
			case "user_forgot_password":
				if (user(r.p("identity")) == null) return json(404, o("status", "Error", "error", "User not found"));
				return ok();
		}
		if (!WITH_TOKEN.contains(ep)) return json(404, o("status", "Error", "error", "Unknown endpoint"));
		String token = r.p("api_token");
		JsonObject u = token == null ? null : tokens.get(token);
		if (u == null) return json(401, o("status", "Error", "error", "Invalid token"));
		JsonObject user = u.getAsJsonObject("user");
		String service = r.p("service");
		switch (ep) {
			case "user_logout":
				tokens.remove(token);
				return ok();
			case "user_status":
				return json(o("user", user, "personal_data", u.get("personal_data"), "license", u.get("license"), "services", u.get("services")));
			case "user_update_pushtoken":
				user.addProperty("push_token", r.p("token"));
				return ok();
			case "user_change_password":
				if (r.p("password") == null || r.p("password").length() < 6 || r.p("password").equals(str(u, "password"))) return invalid(new JsonObject[] {reason("password", "Not Valid")});
				u.addProperty("password", r.p("password"));
				return ok();
			case "user_add_personal_data":
				return personal(r, u);
			case "user_add_license":
				return license(r, u);
			case "user_save_redeem_code": {
				String code = r.p("redeem_code") == null ? "" : r.p("redeem_code").trim();
				if (!code.isEmpty()) {
					JsonObject owner = null;
					for (JsonObject o : users) if (o != u && code.equalsIgnoreCase(str(o.getAsJsonObject("user").getAsJsonObject("redeem_code"), "code"))) owner = o;
					JsonObject rc = owner == null ? null : owner.getAsJsonObject("user").getAsJsonObject("redeem_code");
					if (rc == null || rc.get("used").getAsInt() >= rc.get("total").getAsInt()) return json(400, o("status", "Error", "error", "Not Valid"));
					rc.addProperty("used", rc.get("used").getAsInt() + 1);
				}
				user.addProperty("saved_redeem", code);
				return ok();
			}
			case "user_service_status": {
				JsonElement s = u.getAsJsonObject("service_status").get(service);
				return s == null ? json(404, o("status", "Error", "error", "Not found")) : json(s);
			}
			case "user_service_modify_info": {
				if (service == null || !data.getAsJsonObject("services").has(service)) return json(400, o("status", "Error", "error", "Unknown service"));
				if (empty(r.p("username"))) return invalid(new JsonObject[] {reason("username", "Missing")});
				JsonObject s = status(u, service, "DONE");
				if ("ERROR".equals(str(s, "registration_status"))) {
					s.addProperty("registration_status", "WAIT_START");
					s.remove("error");
				}
				s.add("modified_info", o("username", r.p("username"), "email", r.p("email"), "mobile_number", r.p("mobile_number"), "mobile_prefix", r.p("mobile_prefix")));
				return ok();
			}
			case "service_register":
			case "user_service_register": {
				JsonObject def = service == null ? null : data.getAsJsonObject("services").getAsJsonObject(service);
				if (def == null) return json(400, o("status", "ERROR", "error", "Unknown service"));
				if (!def.get("can_register").getAsBoolean()) return json(o("status", "NOT_IMPLEMENTED"));
				if (has(u.getAsJsonArray("services"), service) || u.getAsJsonObject("service_status").has(service))
					return json(400, o("status", "ERROR", "error", "Already requested"));
				if (u.get("personal_data").isJsonNull() || u.get("license").isJsonNull()) return json(400, o("status", "ERROR", "error", "Incomplete profile"));
				String password = user.get("use_same_psw").getAsBoolean() ? r.p("password") : LocalServers.newId().substring(0, 10);
				if (empty(password)) return json(400, o("status", "ERROR", "error", "Missing password"));
				u.getAsJsonArray("services").add(Integer.parseInt(service));
				status(u, service, "DONE").addProperty("password", password);
				return json(o("status", "OK", "password", password));
			}
			case "user_ignore_service":
			case "ignore_service":
				if (service != null && !has(user.getAsJsonArray("ignored_services"), service)) user.getAsJsonArray("ignored_services").add(Integer.parseInt(service));
		}
		return ok();
	}

	static Res create(Req r) {
		List<JsonObject> errors = new ArrayList<>();
		String username = r.p("username"), email = r.p("email"), password = r.p("password"), pin = r.p("pin"), redeem = r.p("redeem_code");
		if (empty(username)) errors.add(reason("username", "Missing"));
		else if (!username.matches("[A-Za-z0-9._-]{3,30}")) errors.add(reason("username", "Not Valid"));
		else if (user(username) != null) errors.add(reason("username", "Existing"));
		if (empty(email)) errors.add(reason("email", "Missing"));
		else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add(reason("email", "Not Valid"));
		else if (user(email) != null) errors.add(reason("email", "Existing"));
		if (empty(password)) errors.add(reason("password", "Missing"));
		else if (password.length() < 6) errors.add(reason("password", "Not Valid"));
		if (empty(pin)) errors.add(reason("pin", "Missing"));
		else if (!pin.matches("\\d{4,8}")) errors.add(reason("pin", "Not Valid"));
		if (!town(r.p("city"))) errors.add(reason("city", empty(r.p("city")) ? "Missing" : "Not Valid"));
		JsonObject owner = null;
		if (!empty(redeem)) {
			for (JsonObject o : users) if (redeem.trim().equalsIgnoreCase(str(o.getAsJsonObject("user").getAsJsonObject("redeem_code"), "code"))) owner = o;
			if (owner == null) errors.add(reason("redeem_code", "Not Valid"));
		}
		if (!errors.isEmpty()) return invalid(errors.toArray(new JsonObject[0]));
		JsonArray selected = new JsonArray();
		for (String s : r.all("services")) selected.add(Integer.parseInt(s));
		if (owner != null) {
			JsonObject rc = owner.getAsJsonObject("user").getAsJsonObject("redeem_code");
			rc.addProperty("used", rc.get("used").getAsInt() + 1);
		}
		JsonObject u = o("password", password, "city", Integer.parseInt(r.p("city")),
				"user", o("username", username, "email", email, "pin", pin, "push_token", empty(r.p("push_token")) ? null : r.p("push_token"),
						"use_same_psw", "1".equals(r.p("use_same_psw")), "selected_services", selected, "ignored_services", new JsonArray(),
						"redeem_code", o("total", 5, "used", 0, "code", username.toUpperCase(Locale.ROOT) + "5"),
						"saved_redeem", empty(redeem) ? "" : redeem.trim(), "used_redeem", ""),
				"personal_data", null, "license", null, "services", new JsonArray(), "service_status", new JsonObject());
		users.add(u);
		return json(o("status", "OK", "token", login(u)));
	}

	static Res personal(Req r, JsonObject u) {
		List<JsonObject> errors = new ArrayList<>();
		JsonObject pd = new JsonObject();
		for (String f : PERSONAL) {
			if (empty(r.p(f))) errors.add(reason(f, "Missing"));
			pd.addProperty(f, r.p(f));
		}
		LocalDate birthday = date(r.p("birthday"));
		if (!empty(r.p("birthday")) && (birthday == null || birthday.plusYears(18).isAfter(LocalDate.now()))) errors.add(reason("birthday", "Not Valid"));
		for (String f : new String[] {"birth_state", "home_state"}) if (!empty(r.p(f)) && !r.p(f).matches("[A-Z]{2}")) errors.add(reason(f, "Not Valid"));
		if (!empty(r.p("mobile_prefix")) && !r.p("mobile_prefix").matches("\\+?\\d{1,4}")) errors.add(reason("mobile_prefix", "Not Valid"));
		if (!empty(r.p("mobile_number")) && !r.p("mobile_number").matches("\\d{6,15}")) errors.add(reason("mobile_number", "Not Valid"));
		if (!errors.isEmpty()) return invalid(errors.toArray(new JsonObject[0]));
		u.add("personal_data", pd);
		return ok();
	}

	static Res license(Req r, JsonObject u) {
		List<JsonObject> errors = new ArrayList<>();
		for (String f : LICENSE) if (empty(r.p(f))) errors.add(reason(f.equals("license_type") ? "licence_type" : f, "Missing"));
		LocalDate released = date(r.p("release_date")), valid = date(r.p("valid_until"));
		if (!empty(r.p("release_date")) && (released == null || released.isAfter(LocalDate.now()))) errors.add(reason("release_date", "Not Valid"));
		if (!empty(r.p("valid_until")) && (valid == null || !valid.isAfter(LocalDate.now()))) errors.add(reason("valid_until", "Not Valid"));
		if (!empty(r.p("release_state")) && !listed("license_states", r.p("release_state"))) errors.add(reason("release_state", "Not Valid"));
		if (!empty(r.p("authority")) && !listed("license_authorities", r.p("authority"))) errors.add(reason("authority", "Not Valid"));
		if (!errors.isEmpty()) return invalid(errors.toArray(new JsonObject[0]));
		JsonObject l = new JsonObject();
		for (String f : LICENSE) l.addProperty(f, r.p(f));
		l.addProperty("release_state", Integer.parseInt(r.p("release_state")));
		u.add("license", l);
		return ok();
	}

	static String login(JsonObject u) {
		String token = LocalServers.newId();
		tokens.put(token, u);
		return token;
	}

	static JsonObject user(String identity) {
		if (identity != null) for (JsonObject u : users) {
			JsonObject user = u.getAsJsonObject("user");
			if (identity.equalsIgnoreCase(str(user, "username")) || identity.equalsIgnoreCase(str(user, "email"))) return u;
		}
		return null;
	}

	static JsonObject status(JsonObject u, String service, String initial) {
		JsonObject all = u.getAsJsonObject("service_status");
		if (!all.has(service)) all.add(service, o("registration_status", initial));
		return all.getAsJsonObject(service);
	}

	static boolean town(String id) {
		for (JsonElement s : data.getAsJsonArray("states"))
			for (JsonElement c : s.getAsJsonObject().getAsJsonArray("cities")) if (c.getAsJsonObject().get("city_id").getAsString().equals(id)) return true;
		return false;
	}

	static boolean listed(String list, String id) {
		for (JsonElement e : data.getAsJsonArray(list)) if (e.getAsJsonArray().get(0).getAsString().equals(id)) return true;
		return false;
	}

	static boolean has(JsonArray a, String id) {
		return a.contains(new JsonPrimitive(Integer.parseInt(id)));
	}

	static LocalDate date(String s) {
		try {
			return LocalDate.parse(s, DATE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static JsonObject reason(String field, String reason) {
		return o("field", field, "reason", reason);
	}

	static Res invalid(JsonObject[] errors) {
		return json(400, o("status", "Error", "error", "Validation failed", "errors", errors));
	}

	static Res ok() {
		return json(o("status", "OK"));
	}
}
