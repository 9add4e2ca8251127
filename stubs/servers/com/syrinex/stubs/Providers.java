// Stands in for the providers' JSON APIs: Enjoy (UserJsonPort, ReservationJsonPort), the EQSharing/Guidami/Roma logins, Twist and Zego.
package com.syrinex.stubs;

import static com.syrinex.stubs.LocalServers.json;
import static com.syrinex.stubs.LocalServers.o;
import static com.syrinex.stubs.LocalServers.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrinex.stubs.Fleet.Booking;
import com.syrinex.stubs.LocalServers.Req;
import com.syrinex.stubs.LocalServers.Res;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts are arrays of objects keyed by provider name. Tickets and bookings live only in memory.
 */
class Providers {
	static JsonObject accounts;
	/** Enjoy-style tickets: ticket → "<operator>/<username>"; earlier tickets stay valid. */
	static final Map<String, String> tickets = new HashMap<>();
	/**
	 * Formats local date-time with no offset, in the JVM's default zone.
	 */
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.systemDefault());

	static void load() throws IOException {
		accounts = LocalServers.load("accounts.json");
	}

	static JsonObject account(String provider, String username) {
		// A provider absent from accounts.json makes getAsJsonArray return null, so the loop
		// throws and serve answers 500.
		for (JsonElement e : accounts.getAsJsonArray(provider)) if (e.getAsJsonObject().get("username").getAsString().equals(username)) return e.getAsJsonObject();
		return null;
	}

	static boolean check(String provider, String username, String password) {
		JsonObject a = account(provider, username);
		// A null password never matches, and an unknown username gives a null account.
		return a != null && password != null && password.equals(str(a, "password"));
	}

	static String md5b64(String s) throws Exception {
		// The MD5 digest of the UTF-8 bytes, Base64-encoded with padding: 16 bytes become 24
		// characters.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	static Res ics(Req r) throws Exception {
		List<String> parts = Arrays.asList(r.path.split("/"));
		// The operator comes from the host; on the third host a "roma" path segment picks that
		// operator.
		String op = r.host.equals("enjoy.mycarfleet.it") ? "enjoy" : r.host.equals("www.mycarfleet.it") ? "eqsharing"
				: parts.contains("roma") ? "roma" : "guidami";
		// The port is the last path segment; split drops trailing empty strings, so a trailing
		// slash still ends in the port name.
		String port = parts.get(parts.size() - 1);
		// && binds before ||, so any non-POST fails, as does any port other than UserJsonPort,
		// except ReservationJsonPort for the first host's operator.
		if (!r.method.equals("POST") || !port.equals("UserJsonPort") && !(op.equals("enjoy") && port.equals("ReservationJsonPort")))
			return json(404, status("CMN-SRV-404", "Unknown port"));
		JsonObject body = r.json();
		// The body's first key names the service, and its value holds arg0; an empty body object
		// throws and gives a 500.
		String service = body.keySet().iterator().next();
		JsonObject a = body.getAsJsonObject(service).getAsJsonObject("arg0");
		if (port.equals("UserJsonPort")) {
			if (!service.equals("authenticationService")) return json(status("CMN-SRV-400", "Unknown service " + service));
			String user = str(a, "username"), pw = str(a, "password");
			JsonObject acc = account(op, user);
			// On the first host the client sends Base64(MD5(password)), so the stored plain
			// password is hashed before comparing. Other operators compare it plainly.
			boolean ok = acc != null && pw != null && pw.equals(op.equals("enjoy") ? md5b64(str(acc, "password")) : str(acc, "password"));
			if (!ok) return json(status("CMN-AUT-401", "Wrong username or password"));
			// The ticket is "T-" followed by the first 12 hex characters of a new id.
			String ticket = "T-" + LocalServers.newId().substring(0, 12);
			tickets.put(ticket, op + "/" + user);
			JsonObject ret = status("200", "OK");
			ret.getAsJsonObject("return").addProperty("ticketID", ticket);
			// contractData is an array with one object holding the account's contractId.
			ret.getAsJsonObject("return").add("userData", o("contractData", new JsonObject[] {o("contractId", str(acc, "contractId"))}));
			return json(ret);
		}
		String owner = tickets.get(str(a, "ticketID"));
		// The user is the part after the first slash; an unknown or missing ticket leaves it null.
		String user = owner == null ? null : owner.substring(owner.indexOf('/') + 1);
		switch (service) {
			case "saveReservationProposalService": {
				if (user == null) return json(status("CMN-TCK-401", "Ticket not valid"));
				// The request's contractID must equal the account's contractId, so a missing
				// contractID fails this check.
				if (!str(account("enjoy", user), "contractId").equals(str(a, "contractID"))) return json(status("RSV-403", "Contract not valid"));
				JsonObject car = Fleet.find("virtualRentalID", str(a, "virtualRentalID"));
				// Integer division accepts providerIDs 200–299: 250 passes and 300 does not.
				if (car == null || car.get("providerID").getAsInt() / 100 != 2) return json(status("RSV-404", "Car not found"));
				if (Fleet.isBooked(car)) return json(status("RSV-409", "Car already reserved"));
				// The car checks come first, so a booked car reports RSV-409 even when the user
				// already holds a booking.
				if (Fleet.activeOf("enjoy", user) != null) return json(status("RSV-429", "You already have an active reservation"));
				Booking b = Fleet.book("enjoy", user, car, 90);
				JsonObject ret = status("200", "Reservation confirmed");
				ret.getAsJsonObject("return").add("reservationData", o("reservationID", String.valueOf(b.id)));
				return json(ret);
			}
			case "cancelReservationProposalService": {
				// Compares reservationID to the numeric id as text, and only an active booking can
				// be cancelled.
				if (user != null) for (Booking b : Fleet.of("enjoy", user))
					if (String.valueOf(b.id).equals(str(a, "reservationID")) && b.state() == 0) {
						b.cancelled = true;
						return json(status("200", "Reservation cancelled"));
					}
				// Failure here has its own shape: statusFlag false and a fault message, not a
				// status code.
				return json(o("statusFlag", false, "fault", o("localizedMessage", user == null ? "Ticket not valid" : "Reservation not found")));
			}
			case "getReservationHistoryService": {
				if (user == null) return json(status("CMN-TCK-401", "Ticket expired"));
				JsonArray list = new JsonArray();
				// Lists newest first, including cancelled and expired bookings with their state 0,
				// 2 or 3.
				for (Booking b : Fleet.of("enjoy", user))
					list.add(o("reservationID", b.id, "carPlate", str(b.car, "plates"), "carName", str(b.car, "model"),
							"contractID", str(account("enjoy", user), "contractId"),
							"reservationStartDate", DATE.format(Instant.ofEpochMilli(b.start)), "reservationEndDate", DATE.format(Instant.ofEpochMilli(b.end)),
							"reservationStateId", b.state(),
							"locationData", o("latitude", b.car.get("geoLat"), "longitude", b.car.get("geoLng"), "address", b.car.get("address"))));
				JsonObject ret = status("200", "OK");
				ret.getAsJsonObject("return").add("reservationHistoryData", list);
				return json(ret);
			}
		}
		// Reached by any other service name on the reservation port.
		return json(status("CMN-SRV-400", "Unknown service " + service));
	}

	static JsonObject status(String code, String message) {
		// statusFlag is true even for error codes, so success is told only by statusCode "200".
		return o("statusFlag", true, "return", o("statusCode", code, "statusMessage", message));
	}

	/** Twist: every call carries the credentials; one active booking per user, 30 minutes. */
	static Res twist(Req r) {
		// Credentials are checked before the path, so an unknown path with bad credentials gets
		// the credentials error instead of the 404.
		JsonObject b = r.json();
		String user = str(b, "username"), plate = str(b, "targa");
		if (!check("twist", user, str(b, "password"))) return json(o("esito", "KO", "messaggio", "Credenziali errate"));
		// The user's newest active booking, looked up once for all paths.
		Booking active = Fleet.activeOf("twist", user);
		switch (r.path) {
			case "/twist/login":
				return json(o("esito", "OK"));
			case "/twist/prenota": {
				JsonObject car = Fleet.find("plates", plate);
				// Only providerID 400 is bookable here, for 30 minutes.
				if (car == null || car.get("providerID").getAsInt() != 400) return json(o("esito", "KO", "messaggio", "Auto non trovata"));
				if (Fleet.isBooked(car)) return json(o("esito", "KO", "messaggio", "Auto non disponibile"));
				if (active != null) return json(o("esito", "KO", "messaggio", "Hai gia una prenotazione attiva"));
				return json(o("esito", "OK", "prenotazione", prenotazione(Fleet.book("twist", user, car, 30))));
			}
			case "/twist/annulla":
				// When a plate is sent it must be the active booking's car; with no plate, the
				// active booking is cancelled.
				if (active == null || plate != null && !plate.equals(str(active.car, "plates"))) return json(o("esito", "KO", "messaggio", "Nessuna prenotazione attiva"));
				active.cancelled = true;
				return json(o("esito", "OK"));
			case "/twist/prenotazione":
				// With no active booking, "prenotazione" is sent as JSON null, since G serializes
				// nulls.
				return json(o("esito", "OK", "prenotazione", active == null ? null : prenotazione(active)));
		}
		return json(404, o("esito", "KO", "messaggio", "Servizio sconosciuto"));
	}

	static JsonObject prenotazione(Booking b) {
		// inizio and scadenza are epoch milliseconds.
		return o("targa", str(b.car, "plates"), "modello", str(b.car, "model"), "indirizzo", str(b.car, "address"), "lat", b.car.get("geoLat"),
				"lng", b.car.get("geoLng"), "carburante", b.car.get("fuel"), "inizio", b.start, "scadenza", b.end);
	}

	/** Zego: login only. */
	static Res zego(Req r) {
		// Every path other than the login path gets a 404 with status "0".
		if (!r.path.equals("/zego/login")) return json(404, o("response_status", o("status", "0", "msg", "Unknown service")));
		JsonObject b = r.json();
		String user = str(b, "uname");
		// Bad credentials still get HTTP 200, with status "0".
		if (!check("zego", user, str(b, "pwd"))) return json(o("response_status", o("status", "0", "msg", "Wrong credentials")));
		JsonObject a = account("zego", user);
		// dtoken is new on each login and is not stored. The account's fields are passed through
		// as strings, and missing ones become null.
		return json(o("response_status", o("status", "1", "msg", "OK"), "user_id", str(a, "user_id"), "username", user,
				"dtoken", LocalServers.newId(), "user_status", "1", "is_driver", "0", "driver_status", "0", "privacy", str(a, "privacy"),
				"ban_pending", "0", "ban_expiry_date", "", "commercial", str(a, "commercial"), "commercial_third", "0", "facebook_id", "",
				"has_payment_info", str(a, "has_payment_info")));
	}
}
