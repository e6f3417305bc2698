// Stand-in server tasks: a company's fleet (the vehicle kinds it is allotted, its vehicles and drivers).
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

class FleetTasks {

	static void register(final TaxiServer server) {
		final Store store = server.store;

		// Details: [{"TWO-WHEELER":[{vehicleType,quantity}..]}, {"TWPV":[..],..}, ...]; a new declaration replaces
		// the company's allotment: one "vehicle_types" row per kind with a quantity, its group kept as category.
		server.task("vehicleRegister", request -> {
			JSONObject company = store.user(request.get("company_userid"));
			if (company == null) {
				return new JSONObject().put("status", 0);
			}
			store.table("vehicle_types").removeAll(store.findAll("vehicle_types", "company_userid", company.get("user_id")));
			JSONArray groups = new JSONArray(request.get("Details"));
			for (int g = 0; g < groups.length(); g++) {
				JSONObject group = groups.getJSONObject(g);
				for (Iterator<String> keys = group.keys(); keys.hasNext(); ) {
					String category = keys.next();
					JSONArray kinds = group.getJSONArray(category);
					for (int k = 0; k < kinds.length(); k++) {
						String name = kinds.getJSONObject(k).optString("vehicleType").trim();
						int quantity = number(kinds.getJSONObject(k).optString("quantity"));
						if (!name.isEmpty() && quantity > 0) {
							store.table("vehicle_types").add(new JSONObject().put("v_type_id", store.nextId("vehicle_types"))
									.put("v_type_name", name).put("category", category)
									.put("company_userid", company.get("user_id")).put("quantity", quantity));
						}
					}
				}
			}
			// a declaration of no vehicle at all is refused
			boolean allotted = !store.findAll("vehicle_types", "company_userid", company.get("user_id")).isEmpty();
			return new JSONObject().put("status", allotted ? 1 : 0);
		});

		server.task("getVehicleType", request -> {
			JSONArray types = new JSONArray();
			for (JSONObject type : store.findAll("vehicle_types", "company_userid", request.get("company_userid"))) {
				types.put(new JSONObject().put("v_type_name", type.get("v_type_name")).put("v_type_id", "" + type.get("v_type_id")));
			}
			return new JSONObject().put("fields", types.length() == 0 ? "0" : types);
		});

		// The vehicles allotted in all, and how many of them are registered already.
		server.task("getTotalVehicleAllotedForCompany", request -> {
			int total = 0;
			for (JSONObject type : store.findAll("vehicle_types", "company_userid", request.get("company_userid"))) {
				total += type.getInt("quantity");
			}
			return new JSONObject().put("totalVehicle", "" + total).put("vehicleAvailable", "" + fleet(store, request, 5).size());
		});

		server.task("getPlateNumberList", request -> {
			JSONArray plates = new JSONArray();
			for (JSONObject vehicle : fleet(store, request, 5)) {
				plates.put(new JSONObject().put("plate_no", vehicle.get("plate_number")));
			}
			return new JSONObject().put("fields", plates.length() == 0 ? "0" : plates);
		});

		server.task("getDriverList", request -> {
			JSONArray drivers = new JSONArray();
			for (JSONObject driver : fleet(store, request, 3)) {
				drivers.put(position(driver).put("driver_id", "" + driver.get("user_id")).put("user_name", driver.get("user_name")));
			}
			return new JSONObject().put("fields", drivers.length() == 0 ? "0" : drivers);
		});

		server.task("getVehicleList", request -> {
			JSONArray vehicles = new JSONArray();
			for (JSONObject vehicle : fleet(store, request, 5)) {
				vehicles.put(position(vehicle).put("user_id", "" + vehicle.get("user_id")).put("plate_number", vehicle.get("plate_number")));
			}
			return new JSONObject().put("fields", vehicles.length() == 0 ? "0" : vehicles);
		});
	}

	/** The company's accounts of one role (3 drivers, 5 vehicles). */
	static List<JSONObject> fleet(Store store, TaxiServer.Request request, int role) {
		List<JSONObject> rows = store.findAll("users", "company_userid", request.get("company_userid"));
		rows.removeIf(row -> row.optInt("user_role") != role);
		return rows;
	}

	/** Radio id and last position (JSON null when none yet). */
	static JSONObject position(JSONObject user) throws Exception {
		return new JSONObject().put("radio_talk_id", user.get("radio_talk_id"))
				.put("latitude", user.has("latitude") ? user.get("latitude") : JSONObject.NULL)
				.put("longitude", user.has("longitude") ? user.get("longitude") : JSONObject.NULL);
	}

	static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
