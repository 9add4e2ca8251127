/*
 * Robolectric shadow of Geocoder that answers from a fixed table of six addresses. Name lookups
 * match by substring of the first address line. Position lookups return only the nearest entry
 * within a small distance.
 */
package com.syrinex;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The platform geocoder, which answers nothing here, given a few known places: by name, and the nearest by position. */
@Implements(Geocoder.class)
public class Places {
	/**
	 * One entry has no locality, for callers that meet an address without a city.
	 */
	static final Address[] ALL = {place("Piazza del Duomo", "Milano", 45.4641, 9.1919), place("Via Pacini 20", "Milano", 45.4781, 9.225),
			place("Via Roma 1", "Torino", 45.0703, 7.6869), place("Via Roma 2", "Firenze", 43.7696, 11.2558),
			place("Corso Como 1", null, 45.4826, 9.1878), place("Corso Como 2", "Milano", 45.4834, 9.1882)};

	static Address place(String line, String city, double lat, double lng) {
		Address a = new Address(Locale.ITALY);
		a.setAddressLine(0, line);
		a.setLocality(city);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max, double s, double w, double n, double e) {
		List<Address> found = new ArrayList<>();
		// The bounding box is ignored; matches keep table order and stop once max are found.
		for (Address a : ALL) if (a.getAddressLine(0).contains(name) && found.size() < max) found.add(a);
		return found;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		return getFromLocationName(name, max, 0, 0, 0, 0);
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int max) {
		List<Address> found = new ArrayList<>();
		for (Address a : ALL) {
			// Distance is the sum of the latitude and longitude differences in degrees: being
			// 0.003 and 0.004 off gives 0.007, under the 0.01 cutoff.
			double d = Math.abs(a.getLatitude() - lat) + Math.abs(a.getLongitude() - lng);
			// Only a strictly nearer entry replaces the kept one, so the list holds at most one
			// address and ties keep the earlier entry; max is not consulted.
			if (d < 0.01 && (found.isEmpty() || d < Math.abs(found.get(0).getLatitude() - lat) + Math.abs(found.get(0).getLongitude() - lng))) {
				found.clear();
				found.add(a);
			}
		}
		return found;
	}
}
