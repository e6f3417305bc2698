// Stand-in for Google's web services the app calls (geocode, place suggestions, directions, distance matrix),
// answered from a small file of places (places.csv) and straight legs between the coordinates asked for.
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class GoogleApis {

	static final String HOST = "maps.googleapis.com";
	/** Assumed driving speed for durations, in metres per second (36 km/h). */
	static final double SPEED = 10;

	static final List<String[]> PLACES = new ArrayList<String[]>();

	static void register(TaxiServer server) throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				GoogleApis.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					PLACES.add(line.split(";"));
				}
			}
		}
		server.page(HOST, "/maps/api/geocode/json", request -> json(geocode(point(request.get("latlng")))));
		server.page(HOST, "/maps/api/place/autocomplete/json",
				request -> json(autocomplete(request.get("input"), request.get("components"))));
		server.page(HOST, "/maps/api/place/details/json", request -> json(details(request.get("placeid"))));
		server.page(HOST, "/maps/api/directions/json",
				request -> json(directions(point(request.get("origin")), point(request.get("destination")))));
		server.page(HOST, "/maps/api/distancematrix/json",
				request -> json(distanceMatrix(point(request.get("origins")), point(request.get("destinations")))));
	}

	static TaxiServer.Response json(JSONObject answer) {
		return TaxiServer.Response.text("application/json", answer.toString());
	}

	/** "lat,lng" as two numbers, or null. */
	static double[] point(String text) {
		try {
			String[] parts = text.split(",");
			return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	static double metres(double[] a, double[] b) {
		double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
		double dp = p2 - p1, dl = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static double[] at(String[] place) {
		return new double[] {Double.parseDouble(place[4]), Double.parseDouble(place[5])};
	}

	static String address(String[] place) {
		return place[0] + ", " + place[1] + ", " + place[2] + ", " + place[3];
	}

	/** The nearest known place (within 100 km) with its locality, state and country. */
	static JSONObject geocode(double[] point) throws Exception {
		String[] nearest = null;
		for (String[] place : PLACES) {
			if (point != null && metres(point, at(place)) < 100000
					&& (nearest == null || metres(point, at(place)) < metres(point, at(nearest)))) {
				nearest = place;
			}
		}
		if (nearest == null) {
			return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
		}
		JSONArray components = new JSONArray()
				.put(component(nearest[0], nearest[0], "point_of_interest"))
				.put(component(nearest[1], nearest[1], "locality"))
				.put(component(nearest[2], nearest[2], "administrative_area_level_1"))
				.put(component(new Locale("", nearest[3]).getDisplayCountry(Locale.ENGLISH), nearest[3], "country"));
		JSONObject result = new JSONObject().put("formatted_address", address(nearest)).put("address_components", components)
				.put("geometry", new JSONObject().put("location", location(at(nearest))));
		return new JSONObject().put("status", "OK").put("results", new JSONArray().put(result));
	}

	static JSONObject component(String longName, String shortName, String type) throws Exception {
		return new JSONObject().put("long_name", longName).put("short_name", shortName)
				.put("types", new JSONArray().put(type).put("political"));
	}

	static JSONObject location(double[] point) throws Exception {
		return new JSONObject().put("lat", point[0]).put("lng", point[1]);
	}

	/** Places whose name or locality contains the typed text, in the country asked for ("country:XX"). */
	static JSONObject autocomplete(String input, String components) throws Exception {
		String country = components.startsWith("country:") ? components.substring(8).trim() : "";
		JSONArray predictions = new JSONArray();
		String typed = input.trim().toLowerCase(Locale.ROOT);
		for (String[] place : PLACES) {
			if (!typed.isEmpty() && (place[0] + " " + place[1]).toLowerCase(Locale.ROOT).contains(typed)
					&& (country.isEmpty() || country.equalsIgnoreCase(place[3]))) {
				predictions.put(new JSONObject().put("description", address(place)).put("place_id", "place-" + PLACES.indexOf(place)));
			}
		}
		return new JSONObject().put("status", predictions.length() == 0 ? "ZERO_RESULTS" : "OK").put("predictions", predictions);
	}

	/** A place of the suggestions by its place_id, with its position. */
	static JSONObject details(String placeId) throws Exception {
		int index = placeId.startsWith("place-") ? Integer.parseInt("0" + placeId.substring(6).replaceAll("\\D", "")) : -1;
		if (index < 0 || index >= PLACES.size()) {
			return new JSONObject().put("status", "NOT_FOUND");
		}
		String[] place = PLACES.get(index);
		return new JSONObject().put("status", "OK").put("result", new JSONObject().put("formatted_address", address(place))
				.put("geometry", new JSONObject().put("location", location(at(place)))));
	}

	/**
	 * The route is one straight great-circle leg with a two-point polyline and a duration at a
	 * fixed 10 m/s, unlike Google, which follows roads; origin and destination must also be
	 * "lat,lng" here, or the answer is INVALID_REQUEST, where Google also takes addresses.
	 */
	static JSONObject directions(double[] from, double[] to) throws Exception {
		if (from == null || to == null) {
			return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
		}
		JSONObject leg = new JSONObject().put("distance", distance(metres(from, to))).put("duration", duration(metres(from, to)))
				.put("start_location", location(from)).put("end_location", location(to))
				.put("start_address", geocode(from).getJSONArray("results").optJSONObject(0) == null ? ""
						: geocode(from).getJSONArray("results").getJSONObject(0).getString("formatted_address"))
				.put("end_address", geocode(to).getJSONArray("results").optJSONObject(0) == null ? ""
						: geocode(to).getJSONArray("results").getJSONObject(0).getString("formatted_address"));
		JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
				.put("overview_polyline", new JSONObject().put("points", encode(from, to)));
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
	}

	/**
	 * Takes one origin and one destination only: several joined by "|" fail to parse (for
	 * "1,2|3,4" the middle part "2|3" is not a number) and give a NOT_FOUND element, and the
	 * origin_addresses and destination_addresses that Google sends are left out.
	 */
	static JSONObject distanceMatrix(double[] from, double[] to) throws Exception {
		JSONObject element = from == null || to == null ? new JSONObject().put("status", "NOT_FOUND")
				: new JSONObject().put("status", "OK").put("distance", distance(metres(from, to)))
						.put("duration", duration(metres(from, to)));
		return new JSONObject().put("status", "OK")
				.put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element))));
	}

	/** Google's distance: text "850 m" under a kilometre, else "12.3 km"; value in metres. */
	static JSONObject distance(double metres) throws Exception {
		long m = Math.round(metres);
		String text = m < 1000 ? m + " m" : String.format(Locale.US, "%.1f km", m / 1000.0);
		return new JSONObject().put("text", text).put("value", m);
	}

	static JSONObject duration(double metres) throws Exception {
		long s = Math.round(metres / SPEED);
		// The text always ends in "mins", even for one minute or over an hour ("65 mins"), where
		// Google writes "1 min" or "1 hour 5 mins".
		return new JSONObject().put("text", Math.max(1, s / 60) + " mins").put("value", s);
	}

	/** Google's encoded polyline of the points. */
	static String encode(double[]... points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	static void encodeValue(long value, StringBuilder out) {
		value = value < 0 ? ~(value << 1) : value << 1;
		while (value >= 0x20) {
			out.append((char) ((0x20 | (value & 0x1f)) + 63));
			value >>= 5;
		}
		out.append((char) (value + 63));
	}
}
