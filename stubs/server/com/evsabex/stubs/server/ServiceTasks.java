// Stand-in server tasks of the app's background services: the speed-alert parameters (admin data kept per
// country and state) and the alert mails, which go to an outbox.
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

class ServiceTasks {

	static void register(final TaxiServer server) {
		final Store store = server.store;

		// The country and state the user was last seen in and the class of its vehicle; nothing before its first fix.
		server.task("getMiscellaneousParams", request -> {
			JSONObject user = store.user(request.get("driverId"));
			JSONArray fields = new JSONArray();
			JSONObject details = new JSONObject();
			JSONArray found = user == null || !user.has("latitude") ? new JSONArray() : GoogleApis.geocode(
					new double[] {user.getDouble("latitude"), user.getDouble("longitude")}).getJSONArray("results");
			if (found.length() > 0) {
				// address components: place, locality, state, country
				JSONArray parts = found.getJSONObject(0).getJSONArray("address_components");
				// By position: Google's geocoder returns a varying list tagged by types, so
				// indexes 3 and 2 are country and state only in answers shaped as above.
				fields.put(new JSONObject().put("mis_country_id", parts.getJSONObject(3).get("short_name"))
						.put("msi_state_id", parts.getJSONObject(2).get("short_name")));
				details.put("vehicle_type", vehicleClass(store, user));
			}
			return new JSONObject().put("fields", fields).put("details", details);
		});

		// The administrator's rows for a country and state (limits, count-downs, e-mail), in their order.
		server.task("misleniousparam", request -> {
			JSONArray rows = new JSONArray();
			for (JSONObject row : store.findAll("misc_params", "country_id", request.get("country_id"))) {
				if (row.optString("state_id").equals(request.get("state_id"))) {
					rows.put(row);
				}
			}
			return rows;
		});

		// type 1 over the city limit, 2 over the highway limit, 3 traffic jam, 4 needs attention, 5 off the route.
		server.task("sendMiscellaneousAlertEmail", request -> {
			JSONObject mail = new JSONObject();
			for (String field : request.params.keySet()) {
				mail.put(field, request.get(field));
			}
			store.table("outbox").add(mail);
			return new JSONObject().put("status", 1);
		});
	}

	/** TWO, LMV or HMV: the group of vehicleRegister its vehicle's kind was allotted under; "" without a vehicle. */
	static String vehicleClass(Store store, JSONObject user) throws Exception {
		JSONObject vehicle = user.getInt("user_role") == 5 ? user : store.find("vehicles", "plate_number", user.optString("plate_number"));
		JSONObject type = vehicle == null ? null : store.find("vehicle_types", "v_type_id", vehicle.opt("vehicletype_id"));
		String group = type == null ? "" : type.optString("category");
		return group.equals("TWO-WHEELER") ? "TWO" : group.matches("TWPV|TWGC|FWPV|FWGC") ? "LMV" : group.matches("PV|GC") ? "HMV" : "";
	}
}
