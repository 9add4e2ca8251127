// Stands in for the Google Directions API: an L-shaped street route through origin, waypoints and destination, with distance, duration and encoded polylines.
package com.syrinex.stubs;

import static com.syrinex.stubs.LocalServers.json;
import static com.syrinex.stubs.LocalServers.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrinex.stubs.LocalServers.Req;
import com.syrinex.stubs.LocalServers.Res;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Origin, destination and waypoints must be "lat,lng" pairs, and other text gives NOT_FOUND,
 * whereas Google also takes addresses. Each hop runs east-west then north-south instead of along
 * roads. No API key is checked, where Google answers REQUEST_DENIED without one.
 */
class Directions {
	/** Roads are known within this distance of a city centre of the data set. */
	static final double COVERED = 60000, MAX_NOT_DRIVING = 50000;

	static Res handle(Req r) {
		String mode = r.p("mode") == null ? "driving" : r.p("mode").toLowerCase(Locale.ROOT);
		if (r.p("origin") == null || r.p("destination") == null) return empty("INVALID_REQUEST");
		List<double[]> points = new ArrayList<>();
		List<Boolean> stopover = new ArrayList<>();
		List<String> names = new ArrayList<>();
		names.add(r.p("origin"));
		// An "optimize:true" entry is dropped and the stops keep their given order with an empty
		// waypoint_order, whereas Google reorders them and reports that order.
		if (r.p("waypoints") != null) for (String w : r.p("waypoints").split("\\|")) if (!w.startsWith("optimize:")) names.add(w);
		names.add(r.p("destination"));
		for (int i = 0; i < names.size(); i++) {
			String n = names.get(i);
			stopover.add(!n.startsWith("via:"));
			String[] ll = n.replaceFirst("^via:", "").split(",");
			try {
				points.add(new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
			} catch (RuntimeException e) {
				return empty("NOT_FOUND");
			}
		}
		double straight = 0;
		for (int i = 0; i < points.size(); i++) {
			// Points more than 60 km from every city in the data set give ZERO_RESULTS, unlike
			// Google, which routes wherever roads exist.
			if (!covered(points.get(i))) return empty("ZERO_RESULTS");
			if (i > 0) straight += metres(points.get(i - 1), points.get(i));
		}
		if (!mode.equals("driving") && straight > MAX_NOT_DRIVING) return empty("ZERO_RESULTS");
		double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.2 : 8.3;
		JsonArray legs = new JsonArray();
		List<double[]> all = new ArrayList<>();
		List<double[]> leg = new ArrayList<>();
		leg.add(points.get(0));
		all.add(points.get(0));
		for (int i = 1; i < points.size(); i++) {
			double[] a = points.get(i - 1), b = points.get(i), corner = {a[0], b[1]};
			for (double[] p : new double[][] {corner, b}) {
				if (p[0] == leg.get(leg.size() - 1)[0] && p[1] == leg.get(leg.size() - 1)[1]) continue;
				leg.add(p);
				all.add(p);
			}
			if (stopover.get(i)) {
				legs.add(leg(leg, speed, mode));
				leg = new ArrayList<>();
				leg.add(b);
			}
		}
		double[] ne = {-90, -180}, sw = {90, 180};
		for (double[] p : all) {
			ne = new double[] {Math.max(ne[0], p[0]), Math.max(ne[1], p[1])};
			sw = new double[] {Math.min(sw[0], p[0]), Math.min(sw[1], p[1])};
		}
		JsonObject route = o("summary", "", "legs", legs, "overview_polyline", o("points", encode(all)), "bounds", o("northeast", loc(ne), "southwest", loc(sw)),
				"copyrights", "Local route data", "warnings", new JsonArray(), "waypoint_order", new JsonArray());
		JsonArray routes = new JsonArray();
		routes.add(route);
		return json(o("geocoded_waypoints", new JsonArray(), "routes", routes, "status", "OK"));
	}

	static JsonObject leg(List<double[]> path, double speed, String mode) {
		JsonArray steps = new JsonArray();
		double distance = 0, duration = 0;
		for (int i = 1; i < path.size(); i++) {
			double[] a = path.get(i - 1), b = path.get(i);
			double d = Math.round(metres(a, b)), t = Math.max(1, Math.round(d / (speed > 8 && d > 20000 ? 25 : speed)));
			List<double[]> seg = new ArrayList<>();
			seg.add(a);
			seg.add(b);
			String heading = b[0] > a[0] ? "north" : b[0] < a[0] ? "south" : b[1] > a[1] ? "east" : "west";
			steps.add(o("distance", value(d, text(d)), "duration", value(t, time(t)), "start_location", loc(a), "end_location", loc(b),
					"polyline", o("points", encode(seg)), "html_instructions", "Head " + heading, "travel_mode", mode.toUpperCase(Locale.ROOT)));
			distance += d;
			duration += t;
		}
		return o("distance", value(distance, text(distance)), "duration", value(duration, time(duration)), "start_location", loc(path.get(0)),
				"end_location", loc(path.get(path.size() - 1)), "steps", steps, "via_waypoint", new JsonArray());
	}

	static boolean covered(double[] p) {
		for (JsonElement c : Backend.data.getAsJsonArray("cities")) {
			JsonObject city = c.getAsJsonObject();
			if (metres(p, new double[] {city.get("geoLat").getAsDouble(), city.get("geoLng").getAsDouble()}) <= COVERED) return true;
		}
		return false;
	}

	static double metres(double[] a, double[] b) {
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static JsonObject value(double v, String text) {
		return o("text", text, "value", (long) v);
	}

	static String text(double m) {
		return m < 1000 ? (long) m + " m" : String.format(Locale.US, "%.1f km", m / 1000);
	}

	static String time(double s) {
		long min = Math.max(1, Math.round(s / 60));
		return (min >= 60 ? min / 60 + (min >= 120 ? " hours " : " hour ") : "") + min % 60 + " mins";
	}

	static JsonObject loc(double[] p) {
		return o("lat", p[0], "lng", p[1]);
	}

	static Res empty(String status) {
		return json(o("geocoded_waypoints", new JsonArray(), "routes", new JsonArray(), "status", status));
	}

	/** Google's encoded polyline format. */
	static String encode(List<double[]> points) {
		StringBuilder s = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encode(lat - lastLat, s);
			encode(lng - lastLng, s);
			lastLat = lat;
			lastLng = lng;
		}
		return s.toString();
	}

	static void encode(long v, StringBuilder s) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			s.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		s.append((char) (v + 63));
	}
}
