// Stands in for the providers' fleets: one vehicle table (stubs/data/fleet.json) and its bookings, shared by the backend's listing and the providers' APIs.
package com.syrinex.stubs;

import static com.syrinex.stubs.LocalServers.now;
import static com.syrinex.stubs.LocalServers.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Vehicles and bookings are static and shared across all provider handlers and Backend.providers.
 * A booking holds the vehicle object itself, not a copy of its key.
 */
class Fleet {
	static List<JsonObject> vehicles;
	static final List<Booking> bookings = new ArrayList<>();
	/**
	 * IDs start at 5001 and rise by one with each book call, across all providers.
	 */
	static long nextId = 5001;

	static void load() throws IOException {
		vehicles = new ArrayList<>();
		for (JsonElement e : LocalServers.load("fleet.json").getAsJsonArray("vehicles")) vehicles.add(e.getAsJsonObject());
	}

	static JsonObject find(String key, String value) {
		// A null value never matches, not even a vehicle that lacks the key.
		for (JsonObject v : vehicles) if (value != null && value.equals(str(v, key))) return v;
		return null;
	}

	static boolean isBooked(JsonObject car) {
		// Matches by identity, so only a booking holding this same object counts, and only while
		// its state is 0.
		for (Booking b : bookings) if (b.car == car && b.state() == 0) return true;
		return false;
	}

	/** The user's bookings with this provider, newest first. */
	static List<Booking> of(String provider, String user) {
		List<Booking> l = new ArrayList<>();
		// Bookings are appended in time order, so inserting each match at index 0 gives newest
		// first.
		for (Booking b : bookings) if (b.provider.equals(provider) && b.user.equals(user)) l.add(0, b);
		return l;
	}

	static Booking activeOf(String provider, String user) {
		// Because of lists newest first, this returns the newest active booking.
		for (Booking b : of(provider, user)) if (b.state() == 0) return b;
		return null;
	}

	static Booking book(String provider, String user, JsonObject car, int minutes) {
		Booking b = new Booking();
		b.id = nextId++;
		b.provider = provider;
		b.user = user;
		b.car = car;
		b.start = now();
		// For example, 90 minutes gives end = start + 5400000 ms.
		b.end = b.start + minutes * 60000L;
		bookings.add(b);
		return b;
	}

	static class Booking {
		long id, start, end;
		String provider, user;
		JsonObject car, account;
		boolean cancelled;

		/** 0 active, 2 cancelled, 3 expired. */
		int state() {
			// A cancelled booking stays 2 even after its end passes; state 1 is never produced.
			return cancelled ? 2 : end > now() ? 0 : 3;
		}
	}
}
