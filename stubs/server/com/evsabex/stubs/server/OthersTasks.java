// Stand-in server tasks of the "others" service fleets (companyType 3): trips of checkpoints set for a vehicle,
// the plate of a driver or vehicle, a trip by plate, and the service vehicles near a place.
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class OthersTasks {

	/** How far a service vehicle may be from the one searching to be "nearby", in metres. */
	static final double NEARBY = 25000;

	static void register(final TaxiServer server) {
		final Store store = server.store;

		// A company sets a trip for one of its vehicles: checkpoints "[lat, lng, ...]" and titles "[t1, ...]" in order.
		server.task("addCheckPoints", request -> {
			JSONObject company = store.user(request.get("company_userid"));
			JSONObject vehicle = vehicle(store, request.get("plateNumber"));
			if (company == null || vehicle == null || vehicle.optInt("company_userid") != company.getInt("user_id")) {
				return new JSONObject().put("status", 0).put("msg", "No such vehicle in your fleet");
			}
			List<String> points = items(request.get("checkpoints"));
			List<String> titles = items(request.get("marker_title"));
			if (points.isEmpty() || points.size() % 2 != 0 || titles.size() != points.size() / 2) {
				return new JSONObject().put("status", 0).put("msg", "Each checkpoint needs a place and a title");
			}
			for (String point : points) {
				try {
					Double.parseDouble(point);
				} catch (NumberFormatException e) {
					return new JSONObject().put("status", 0).put("msg", "Each checkpoint needs a place and a title");
				}
			}
			String tripcode = String.format("%08X", (store.nextId("trips") * 2654435761L) & 0xffffffffL);
			store.table("trips").add(0, new JSONObject().put("tripcode", tripcode)
					.put("plate_number", vehicle.get("plate_number")).put("company_userid", company.get("user_id"))
					.put("checkpoints", points.toString()).put("marker_title", titles.toString()));
			return new JSONObject().put("status", 1).put("tripcode", tripcode).put("msg", "Trip saved");
		});

		// The plate of a driver or vehicle account.
		server.task("getPlateno", request -> {
			JSONObject user = store.user(request.get("userId"));
			return new JSONObject().put("plateno", user == null ? "" : user.optString("plate_number"));
		});

		// The trips set for a plate, latest first, with the vehicle's radio id.
		server.task("searchPlateNubmerOthers", request -> {
			JSONObject vehicle = vehicle(store, request.get("plateNumber"));
			JSONArray trips = new JSONArray();
			if (vehicle != null) {
				for (JSONObject trip : store.findAll("trips", "plate_number", vehicle.get("plate_number"))) {
					trips.put(new JSONObject().put("tripcode", trip.get("tripcode"))
							.put("plate_number", trip.get("plate_number")).put("radio_talk_id", vehicle.get("radio_talk_id")));
				}
			}
			return new JSONObject().put("fields", trips.length() == 0 ? "0" : trips);
		});

		// A trip's checkpoints and titles, as the bracketed lists they were saved as.
		server.task("getCheckPointsTripcode", request -> {
			JSONObject trip = store.find("trips", "tripcode", request.get("tripcode").trim());
			if (trip == null) {
				return new JSONObject().put("fields", "0");
			}
			return new JSONObject().put("tripcode", trip.get("checkpoints")).put("marker_title", trip.get("marker_title"));
		});

		// Vehicles of "others" companies whose last known position (the vehicle's or a driver's on that plate) is
		// near origin, nearest first, with the name of the vehicle type allotted to the company.
		server.task("searchOthervehicle", request -> {
			double[] origin = GoogleApis.point(request.get("origin"));
			List<Object[]> near = new ArrayList<Object[]>();
			for (JSONObject vehicle : store.table("vehicles")) {
				JSONObject company = store.user(vehicle.opt("company_userid"));
				double[] at = position(store, vehicle);
				if (origin != null && at != null && company != null && company.optInt("companyType") == 3
						&& GoogleApis.metres(origin, at) < NEARBY) {
					near.add(new Object[] {GoogleApis.metres(origin, at), vehicle});
				}
			}
			near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			JSONArray fields = new JSONArray();
			for (Object[] found : near) {
				JSONObject vehicle = (JSONObject) found[1];
				JSONObject type = store.find("vehicle_types", "v_type_id", vehicle.opt("vehicletype_id"));
				fields.put(new JSONObject().put("plate_number", vehicle.get("plate_number"))
						.put("vCategory_name", type == null ? "" : type.optString("v_type_name")));
			}
			return new JSONObject().put("fields", fields.length() == 0 ? "0" : fields);
		});
	}

	/** The vehicle with this plate (case and surrounding spaces ignored), or null. */
	static JSONObject vehicle(Store store, String plate) {
		for (JSONObject vehicle : store.table("vehicles")) {
			if (!plate.trim().isEmpty() && vehicle.optString("plate_number").trim().equalsIgnoreCase(plate.trim())) {
				return vehicle;
			}
		}
		return null;
	}

	/** The latest position reported by the vehicle or by a driver of its company on its plate, or null. */
	static double[] position(Store store, JSONObject vehicle) throws Exception {
		JSONObject latest = null;
		for (JSONObject user : store.findAll("users", "plate_number", vehicle.get("plate_number"))) {
			if (user.has("latitude") && String.valueOf(user.opt("company_userid")).equals(String.valueOf(vehicle.opt("company_userid")))
					&& (latest == null || user.getLong("location_time") > latest.getLong("location_time"))) {
				latest = user;
			}
		}
		return latest == null ? null : new double[] {latest.getDouble("latitude"), latest.getDouble("longitude")};
	}

	/** The items of a bracketed list "[a, b, c]" ("" or "[]" gives none). */
	static List<String> items(String list) {
		List<String> items = new ArrayList<String>();
		for (String item : list.replace("[", "").replace("]", "").split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}
}
