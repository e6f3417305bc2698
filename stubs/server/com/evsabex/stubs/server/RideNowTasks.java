// Stand-in server tasks: a ride now (the offers, the ranked request handed from driver to driver, the
// driver's answer), the booking history and the passenger's profile.
//
// Table "bookings", one row per booking of any kind, newest last:
//   bookId (int), kind ("now", "later", "full" or "guest"), passId, driverid (the user who took the
//   ride: driver, role 3, or vehicle device, role 5), vehicleId, com_userId (the vehicle's company), origin and
//   destination ("lat,lng"), pickup_place, drop_place, pickup_date and pickup_time (absent for a ride now),
//   noofpassenger, mode, brand_name, vehicleTypeName, price (a number or "ON ACTUAL BASIS"), fare (per km), basic,
//   waitingfare, kilmeter, payment (label), status ("requested", "accepted", "onboard", "reached" or "completed"),
//   create_date ("yyyy-MM-dd HH:mm:ss").
// Table "ride_requests": passId, offers (the ranked offers vehicleSelection sent), turn (index of the offer
//   whose driver has it now), status "open", "accepted" or "unanswered".
// A vehicle's type name and category (FWPV, TWPV, PV, OTHER-SUB) come from table "vehicle_types"
//   (v_type_id = the vehicle's vehicletype_id, v_type_name, category); a vehicle of unknown type fits only "ANY".
// Table "ratings" (driverId, rate) gives a driver's average rate.
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

class RideNowTasks {

	/** How many vehicles a passenger may rank (VehicleStatus follows four). */
	static final int OFFERS = 4;
	static final int PAGE = 10;
	static final Timer TURNS = new Timer("ride-turns", true);

	static void register(final TaxiServer server) {
		final Store store = server.store;

		server.task("bookRidenow", request -> offers(store, request, 5, "v_plate_number"));
		server.task("bookRidenowDriver", request -> offers(store, request, 3, "plate_number"));

		// The passenger's ranked choice: the first driver gets the request (push 5), the next one when
		// the first refuses or lets the turn pass.
		server.task("vehicleSelection", request -> {
			JSONArray offers = new JSONArray(request.get("details"));
			if (offers.length() == 0) {
				return new JSONObject().put("status", 0);
			}
			String passId = offers.getJSONObject(0).optString("passId");
			for (JSONObject old : store.findAll("ride_requests", "passId", passId)) {
				if (old.getString("status").equals("open")) {
					old.put("status", "unanswered");
				}
			}
			JSONObject ride = new JSONObject().put("passId", passId).put("offers", offers).put("status", "open");
			store.table("ride_requests").add(ride);
			offer(store, ride, 0);
			return new JSONObject().put("status", 1);
		});

		server.task("driverAcceptNotification", request -> {
			JSONObject ride = openRide(store, request.get("passangerId"), request.get("driver_user_id"));
			if (ride == null) {
				return new JSONObject().put("status", 0);
			}
			ride.put("status", "accepted");
			JSONObject offer = ride.getJSONArray("offers").getJSONObject(ride.getInt("turn"));
			JSONObject driver = store.user(request.get("driver_user_id"));
			JSONObject vehicle = store.user(request.get("vehicleId"));
			JSONObject company = store.user(vehicle.opt("company_userid"));
			int bookId = store.nextId("bookings");
			JSONObject booking = new JSONObject().put("bookId", bookId).put("kind", "now")
					.put("passId", request.get("passangerId")).put("driverid", driver.get("user_id"))
					.put("vehicleId", vehicle.get("user_id")).put("com_userId", company.get("user_id"))
					.put("origin", request.get("origin")).put("destination", request.get("destination"))
					.put("pickup_place", request.get("pickupPlace")).put("drop_place", request.get("dropPlace"))
					.put("noofpassenger", request.get("passangerCount")).put("mode", request.get("vehicleMode"))
					.put("brand_name", request.get("brandNname")).put("vehicleTypeName", request.get("vehicleType"))
					.put("price", request.get("price")).put("fare", request.get("fare")).put("basic", request.get("basic"))
					.put("waitingfare", request.get("waitingfare")).put("kilmeter", request.get("kilmeter"))
					.put("distance", offer.optString("distance")).put("payment", request.get("payment"))
					.put("status", "accepted")
					.put("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			store.table("bookings").add(booking);
			store.push(store.user(request.get("passangerId")), new JSONObject().put("notify", 6).put("bookingId", bookId)
					.put("fare", request.get("fare")).put("basic", request.get("basic")).put("price", request.get("price"))
					.put("radio_talk_id", driver.get("radio_talk_id")).put("company_radio_talk_id", company.get("radio_talk_id"))
					.put("company_mobile_number", company.optString("user_mobile_number"))
					.put("d_Name", driver.optString("user_name")).put("d_MoNo", driver.optString("user_mobile_number"))
					.put("plateNumber", vehicle.optString("plate_number")).put("brandName", vehicle.optString("brand_name"))
					.put("payment", request.get("payment")).put("vImage", vehicle.optString("image_path"))
					.put("driverImage", driver.optString("image_path")).put("usrId", driver.get("user_id"))
					.put("origin", request.get("origin")).put("destination", request.get("destination"))
					.put("rate", rate(store, driver.get("user_id"))).put("waitingfare", request.get("waitingfare"))
					.put("company_id", company.get("user_id")));
			store.push(driver, new JSONObject().put("notify", 15).put("bookId", bookId));
			return new JSONObject().put("status", 1).put("bookId", bookId);
		});

		// The driver refuses: the passenger hears of it (push 16) and the next ranked driver gets the request.
		server.task("driverRejectsNotification", request -> {
			JSONObject ride = openRide(store, request.get("passangerId"), request.get("driverId"));
			if (ride == null) {
				return new JSONObject().put("status", 0);
			}
			store.push(store.user(request.get("passangerId")), new JSONObject().put("notify", 16));
			offer(store, ride, ride.getInt("turn") + 1);
			return new JSONObject().put("status", 1);
		});

		// Every booking of the passenger, newest first, a page at a time; "0" past the last one.
		server.task("bookingHistory", request -> {
			List<JSONObject> rows = store.findAll("bookings", "passId", request.get("passengerId"));
			JSONArray page = new JSONArray();
			int from = (request.getInt("page", 1) - 1) * PAGE;
			for (int i = rows.size() - 1 - from; i >= 0 && i >= rows.size() - from - PAGE; i--) {
				JSONObject row = rows.get(i);
				page.put(new JSONObject().put("pickup_date", row.optString("pickup_date", "null"))
						.put("pickup_place", row.optString("pickup_place")).put("drop_place", row.optString("drop_place"))
						.put("create_date", row.optString("create_date")));
			}
			return new JSONObject().put("fields", page.length() == 0 ? "0" : page);
		});

		server.task("passengerProfile", request -> {
			JSONObject user = store.find("users", "autogen_email_id", request.get("autogen_email_id").trim().toLowerCase());
			if (user == null) {
				return new JSONObject().put("fields", "0");
			}
			return new JSONObject().put("fields", new JSONObject().put("user_name", user.optString("user_name"))
					.put("user_mobile_number", user.optString("user_mobile_number")).put("user_email", user.optString("user_email"))
					.put("user_address", orNull(user.optString("user_address")))
					.put("image_path", orNull(user.optString("image_path")))
					.put("autogen_email_id", user.get("autogen_email_id")));
		});
	}

	static String orNull(String text) {
		return text.isEmpty() ? "null" : text;
	}

	/**
	 * The nearest vehicles (at most four) that fit the request, each answered by the nearest account on duty
	 * with its plate (the vehicle's own device or one of its drivers); this task lists those answered by the
	 * given role, so that bookRidenow and bookRidenowDriver together offer each vehicle once.
	 */
	static JSONObject offers(Store store, TaxiServer.Request request, int role, String plateField) throws Exception {
		double[] from = GoogleApis.point(request.get("origin")), to = GoogleApis.point(request.get("destination"));
		List<JSONObject[]> found = new ArrayList<JSONObject[]>();
		for (JSONObject vehicle : store.table("vehicles")) {
			JSONObject answer = null;
			for (JSONObject user : store.findAll("users", "plate_number", vehicle.get("plate_number"))) {
				if (from != null && user.has("latitude") && user.optInt("exist_status") == 0
						&& !user.optString("duty_status").equals("1")
						&& (answer == null || metres(user, from) < metres(answer, from))) {
					answer = user;
				}
			}
			if (answer != null && to != null && fits(store, vehicle, request)) {
				found.add(new JSONObject[] {vehicle, answer});
			}
		}
		found.sort((a, b) -> Double.compare(metres(a[1], from), metres(b[1], from)));
		JSONArray offers = new JSONArray();
		for (JSONObject[] pair : found.subList(0, Math.min(OFFERS, found.size()))) {
			if (pair[1].getInt("user_role") == role) {
				offers.put(offer(store, pair[0], pair[1], from, to, request).put(plateField, pair[0].get("plate_number")));
			}
		}
		return new JSONObject().put("fields", offers.length() == 0 ? "0" : offers);
	}

	static double metres(JSONObject user, double[] point) {
		return GoogleApis.metres(new double[] {user.optDouble("latitude"), user.optDouble("longitude")}, point);
	}

	static boolean fits(Store store, JSONObject vehicle, TaxiServer.Request request) {
		JSONObject type = store.find("vehicle_types", "v_type_id", vehicle.optString("vehicletype_id"));
		String category = request.get("keyvalue"), brand = request.get("brandName").trim(), mode = request.get("mode");
		int payment = request.getInt("paymentMethod", 6), own = vehicle.optInt("payment_method", 6);
		return (category.equals("ANY") || type != null && category.equals(type.optString("category")))
				&& (mode.isEmpty() || mode.equalsIgnoreCase(vehicle.optString("mode")))
				&& (brand.isEmpty() || brand.equalsIgnoreCase(vehicle.optString("brand_name")))
				&& request.getInt("noofPassenger", 1) <= vehicle.optInt("pass_capacity")
				&& (payment == 6 || own == 6 || payment == own);
	}

	/** One vehicle's offer: the trip's price at the day or night rate of now, and how far its driver is. */
	static JSONObject offer(Store store, JSONObject vehicle, JSONObject answer, double[] from, double[] to,
			TaxiServer.Request request) throws Exception {
		boolean night = within(vehicle.optString("nighttime"), LocalTime.now());
		double basic = vehicle.optDouble(night ? "basicnightfare" : "basicdayfare", 0);
		double perKm = vehicle.optDouble(night ? "nightfare" : "dayfare", 0);
		double km = GoogleApis.metres(from, to) / 1000, away = metres(answer, from);
		JSONObject type = store.find("vehicle_types", "v_type_id", vehicle.optString("vehicletype_id"));
		return new JSONObject().put("vehicleTypeName", type == null ? "" : type.optString("v_type_name"))
				.put("brand_name", vehicle.optString("brand_name")).put("fare", number(perKm)).put("basic", number(basic))
				.put("waitingfare", vehicle.optString("waitingfare")).put("passenger_capacity", vehicle.optString("pass_capacity"))
				.put("vehicleId", vehicle.get("user_id")).put("driverid", answer.get("user_id"))
				.put("vehicle_radio_talk_id", vehicle.get("radio_talk_id"))
				.put("distance", String.format(Locale.US, "%.1f", km)).put("price", Math.round(basic + km * perKm))
				.put("kilmeter", String.format(Locale.US, "%.1f", away / 1000))
				.put("duration", GoogleApis.duration(away).getString("text"))
				.put("origin", request.get("origin")).put("destination", request.get("destination"))
				.put("pickup_address", address(from)).put("drop_address", address(to)).put("mode", vehicle.optString("mode"))
				.put("paymentMethod", vehicle.optInt("payment_method", 6))
				.put("paymenttype", vehicle.optInt("payment_method", 6))
				.put("fareMethod", vehicle.optInt("payment_method") == 5 ? "meter" : "nonmeter");
	}

	static String number(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	static String address(double[] point) throws Exception {
		JSONObject place = GoogleApis.geocode(point).getJSONArray("results").optJSONObject(0);
		return place == null ? "" : place.getString("formatted_address");
	}

	/** Whether the time falls in a window "hh:mma to hh:mma" (which may run past midnight). */
	static boolean within(String window, LocalTime time) {
		try {
			DateTimeFormatter format = DateTimeFormatter.ofPattern("hh:mma", Locale.US);
			String[] ends = window.toUpperCase(Locale.US).replace(" ", "").split("TO");
			LocalTime start = LocalTime.parse(ends[0], format), end = LocalTime.parse(ends[1], format);
			return start.isBefore(end) ? !time.isBefore(start) && time.isBefore(end) : !time.isBefore(start) || time.isBefore(end);
		} catch (RuntimeException e) {
			return false;
		}
	}

	static int rate(Store store, Object driverId) {
		List<JSONObject> rates = store.findAll("ratings", "driverId", driverId);
		double sum = 0;
		for (JSONObject rate : rates) {
			sum += rate.optDouble("rate", 0);
		}
		return rates.isEmpty() ? 0 : (int) Math.round(sum / rates.size());
	}

	/** The passenger's open request whose turn is the given driver's. */
	static JSONObject openRide(Store store, String passId, String driverId) throws Exception {
		for (JSONObject ride : store.findAll("ride_requests", "passId", passId)) {
			if (ride.getString("status").equals("open") && ride.getJSONArray("offers")
					.getJSONObject(ride.getInt("turn")).optString("driverid").equals(driverId)) {
				return ride;
			}
		}
		return null;
	}

	/**
	 * Hands the request to the driver of the offer at this rank (push 5 with the passenger's details) for one
	 * turn of 60 s, after which the next rank gets it.
	 */
	static void offer(final Store store, final JSONObject ride, final int turn) throws Exception {
		JSONArray offers = ride.getJSONArray("offers");
		if (turn >= offers.length()) {
			ride.put("status", "unanswered");
			return;
		}
		ride.put("turn", turn);
		JSONObject details = new JSONObject(offers.getJSONObject(turn).toString()).put("notify", 5);
		JSONObject passenger = store.user(ride.get("passId")), vehicle = store.user(details.opt("vehicleId"));
		JSONObject company = vehicle == null ? null : store.user(vehicle.opt("company_userid"));
		if (passenger != null) {
			details.put("user_name", passenger.optString("user_name")).put("user_mobile_number",
					passenger.optString("user_mobile_number")).put("user_email", passenger.optString("user_email"))
					.put("image_path", passenger.optString("image_path")).put("radio_talk_id", passenger.get("radio_talk_id"));
		}
		if (company != null) {
			details.put("company_userid", company.get("user_id")).put("company_radio_talk_id", company.get("radio_talk_id"));
		}
		store.push(store.user(details.opt("driverid")), details);
		TURNS.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (store) {
					try {
						if (store.table("ride_requests").contains(ride) && ride.getString("status").equals("open")
								&& ride.getInt("turn") == turn) {
							offer(store, ride, turn + 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 60000);
	}
}
