// Stand-in server tasks: rides booked for later and for full days (the search, the request sent after payment,
// the company's acceptance) with their pushes 10 and 12 (to the company), 11 and 13 (to the passenger and to the
// driver and the vehicle).
//
// Table "bookings" (shared with the ride now), one row per booking; the rows written here hold:
//   bookId (int), kind ("later" or "full"), status ("requested", then "accepted"), passId, vehicleId, driverid (the
//   driver whose plate is the vehicle's, "" when none), com_userId, origin and destination ("lat,lng"),
//   pickup_place, drop_place, pickup_date and pickup_time (later: "MM/dd/yyyy" and "hh:mm a", the form the
//   reminder screens read; full: "dd-MM-yyyy" and "hh:mm a"), return_date, return_time and days (full only),
//   noofpassenger, mode, brand_name, vehicleTypeName, price, payment_master_id, payment_type ("paypal" or "ebs"),
//   details (what the passenger's phone sent, its dates and times in those forms), create_date
//   ("yyyy-MM-dd HH:mm:ss").
// A vehicle's type name and category (FWPV, TWPV, PV, OTHER-SUB) come from table "vehicle_types", the types the
// company's vehicleRegister allots: rows {v_type_id, v_type_name, category, company_userid}, v_type_id being what
// a vehicle row holds as vehicletype_id. A vehicle of a type not found there fits only "ANY".
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class LaterTasks {

	static final DateTimeFormatter TIME_IN = DateTimeFormatter.ofPattern("h:mma", Locale.US);
	static final DateTimeFormatter TIME_OUT = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
	static final DateTimeFormatter FULL_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);

	static void register(final TaxiServer server) {
		final Store store = server.store;

		server.task("bookRidelater", request -> search(store, request, false));
		server.task("morethandaysearch", request -> search(store, request, true));
		server.task("BookLaterRequest", request -> book(store, request.get("details"), "later", 10));
		server.task("morethanDayNotification", request -> book(store, request.get("details"), "full", 12));

		// The company takes the booking: the passenger gets the vehicle and driver (extraParam), the driver and
		// the vehicle get the passenger, under the code the company put in traveldetails (11 later, 13 full).
		server.task("booklateraccepted", request -> {
			JSONObject details = new JSONObject(request.get("traveldetails"));
			JSONObject booking = store.find("bookings", "bookId", details.optInt("bookId"));
			JSONObject vehicle = booking == null ? null : store.user(booking.get("vehicleId"));
			if (vehicle == null) {
				return new JSONObject().put("status", 0);
			}
			booking.put("status", "accepted");
			JSONObject passenger = store.user(booking.get("passId")), driver = store.user(booking.get("driverid"));
			JSONObject company = store.user(booking.get("com_userId")), taker = driver != null ? driver : vehicle;
			push(store, passenger, details, new JSONObject().put("vimage", vehicle.optString("image_path"))
					.put("companyNubmer", company.optString("user_mobile_number")).put("drivername", taker.optString("user_name"))
					.put("plateNo", vehicle.optString("plate_number")).put("driverUserId", taker.getInt("user_id"))
					.put("driverImage", driver == null ? "" : driver.optString("image_path"))
					.put("drivermobile", taker.optString("user_mobile_number")));
			JSONObject ride = new JSONObject(details.toString()).put("passengerName", passenger.optString("user_name"))
					.put("vehicleId", vehicle.get("user_id"));
			JSONObject about = new JSONObject().put("vimage", vehicle.optString("image_path"))
					.put("companyNubmer", company.optString("user_mobile_number")).put("plateNo", vehicle.optString("plate_number"))
					.put("passengerImage", passenger.optString("image_path"))
					.put("passengerMobile", passenger.optString("user_mobile_number"))
					.put("passengerEmail", passenger.optString("user_email")).put("radio_talk_id", passenger.get("radio_talk_id"))
					.put("drivermobile", taker.optString("user_mobile_number"));
			push(store, vehicle, ride, about);
			if (driver != null) {
				push(store, driver, ride, about);
			}
			return new JSONObject().put("status", 1);
		});
	}

	/**
	 * The offers of the vehicles in the city asked for that fit the category, mode, brand (when given) and
	 * passenger count: for later priced by the vehicle's day or night fares (basic + km x rate, by the pickup
	 * time against its "daytime" window), for full days by its full-day fare (one day within "fulldayhour") or
	 * else by whole days at its more-than-a-day fare.
	 */
	static JSONObject search(Store store, TaxiServer.Request request, boolean full) throws Exception {
		double[] from = GoogleApis.point(request.get("origin")), to = GoogleApis.point(request.get("destination"));
		LocalTime pickup = time(request.get("pickUpTime"));
		long minutes = full ? minutes(request.get("pickupDate"), pickup, request.get("returnDate"), time(request.get("returnTime"))) : 0;
		JSONArray offers = new JSONArray();
		for (JSONObject vehicle : store.table("vehicles")) {
			if (from == null || to == null || pickup == null || full && minutes <= 0 || !fits(store, vehicle, request)) {
				continue;
			}
			JSONObject type = type(store, vehicle), company = store.user(vehicle.get("company_userid")), driver = driver(store, vehicle);
			String driverId = driver == null ? "" : driver.optString("user_id");
			JSONObject offer = new JSONObject().put("vehicleTypeName", type == null ? "" : type.optString("v_type_name"))
					.put("brand_name", vehicle.optString("brand_name")).put("passenger_capacity", vehicle.optInt("pass_capacity"))
					.put("vehicleId", vehicle.get("user_id")).put("origin", request.get("origin"))
					.put("destination", request.get("destination")).put("pickup_address", address(from))
					.put("drop_address", address(to)).put("vehicle_radio_talk_id", vehicle.get("radio_talk_id"))
					.put("company_radio_talk_id", company.get("radio_talk_id"));
			if (full) {
				long hours = (minutes + 59) / 60, days = Math.max(1, (hours + 23) / 24);
				double price = days == 1 && hours <= vehicle.optDouble("fulldayhour", 24) ? vehicle.optDouble("fulldayfare", 0)
						: days * vehicle.optDouble("morethendayfare", 0);
				offer.put("v_mode", vehicle.optString("mode")).put("city", vehicle.optString("City"))
						.put("pickUpDate", request.get("pickupDate").trim()).put("pickUpTime", pickup.format(TIME_OUT))
						.put("returnDate", request.get("returnDate").trim())
						.put("returnTime", time(request.get("returnTime")).format(TIME_OUT)).put("days", days).put("hours", hours)
						.put("v_plate_number", vehicle.optString("plate_number")).put("price", Math.round(price))
						.put("driverid", driverId).put("com_user_id", company.get("user_id"));
			} else {
				double km = GoogleApis.metres(from, to) / 1000;
				boolean day = within(vehicle.optString("daytime"), pickup);
				double price = vehicle.optDouble(day ? "basicdayfare" : "basicnightfare", 0)
						+ km * vehicle.optDouble(day ? "dayfare" : "nightfare", 0);
				offer.put("mode", vehicle.optString("mode")).put("plate_number", vehicle.optString("plate_number"))
						.put("waitingfare", vehicle.optString("waitingfare")).put("kilmeter", String.format(Locale.US, "%.1f", km))
						.put("price", Math.round(price)).put("com_userId", company.get("user_id")).put("userRole", vehicle.get("user_role"))
						.put("driver_userid", driverId);
			}
			offers.put(offer);
		}
		return new JSONObject().put("fields", offers.length() == 0 ? "0" : offers);
	}

	/** A paid booking: stored, linked to its payment (PaymentPages), and pushed to the company with the passenger (pass_details[0], with the bookId). */
	static JSONObject book(Store store, String sent, String kind, int code) throws Exception {
		JSONObject details = new JSONObject(sent);
		JSONObject passenger = store.user(details.opt("passId"));
		JSONObject company = store.user(details.has("com_userId") ? details.opt("com_userId") : details.opt("com_user_id"));
		LocalTime pickup = time(details.optString("pickup_time"));
		JSONObject payment = store.find("payments", "payment_master_id", details.optString("payment_master_id"));
		if (passenger == null || company == null || pickup == null || payment == null
				|| !payment.optString("status").equals("paid")) {
			return new JSONObject().put("status", 0);
		}
		details.put("notify", code).put("pickup_date", details.optString("pickup_date").trim()).put("pickup_time", pickup.format(TIME_OUT));
		if (kind.equals("full") && time(details.optString("return_time")) != null) {
			details.put("return_time", time(details.optString("return_time")).format(TIME_OUT));
		}
		int bookId = store.nextId("bookings");
		store.table("bookings").add(new JSONObject().put("bookId", bookId).put("kind", kind).put("status", "requested")
				.put("passId", passenger.get("user_id")).put("vehicleId", details.optString("vehicleID"))
				.put("driverid", details.optString(kind.equals("later") ? "driver_userid" : "driverid"))
				.put("com_userId", company.get("user_id")).put("origin", details.optString("origin"))
				.put("destination", details.optString("destination")).put("pickup_place", details.optString("pickup_address"))
				.put("drop_place", details.optString("drop_address")).put("pickup_date", details.getString("pickup_date"))
				.put("pickup_time", details.getString("pickup_time")).put("return_date", details.optString("return_date"))
				.put("return_time", details.optString("return_time")).put("days", details.optString("days"))
				.put("noofpassenger", details.optString("passenger_capacity")).put("mode", details.optString("mode"))
				.put("brand_name", details.optString("brand_name")).put("vehicleTypeName", details.optString("vehicleTypeName"))
				.put("price", details.optString("price")).put("payment_master_id", details.optString("payment_master_id"))
				.put("payment_type", details.optString("type")).put("details", details)
				.put("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
		PaymentTasks.link(store, details.optString("payment_master_id"), bookId);
		String name = passenger.optString("user_name");
		JSONObject about = new JSONObject().put("type", details.optString("type")).put("user_name", name)
				.put("pasName", details.optString("passengerName").isEmpty() ? name : details.optString("passengerName"))
				.put("user_mobile_number", passenger.optString("user_mobile_number"))
				.put("image_path", passenger.optString("image_path")).put("user_email", passenger.optString("user_email"))
				.put("bookId", bookId);
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("details", details.toString());
		extras.put("pass_details", new JSONArray().put(about).toString());
		store.push(company, extras);
		return new JSONObject().put("status", 1).put("bookId", bookId);
	}

	static void push(Store store, JSONObject user, JSONObject details, JSONObject extraParam) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("details", details.toString());
		extras.put("extraParam", extraParam.toString());
		store.push(user, extras);
	}

	static boolean fits(Store store, JSONObject vehicle, TaxiServer.Request request) {
		String category = request.get("keyvalue"), brand = request.get("brandName").trim();
		return vehicle.optString("City").trim().equalsIgnoreCase(request.get("city").trim())
				&& (category.equals("ANY") || category.equals(category(store, vehicle)))
				&& vehicle.optString("mode").equalsIgnoreCase(request.get("mode").trim())
				&& (brand.isEmpty() || vehicle.optString("brand_name").trim().equalsIgnoreCase(brand))
				&& vehicle.optInt("pass_capacity") >= request.getInt("noofPassenger", 1);
	}

	/** The row of "vehicle_types" the vehicle's vehicletype_id names, or null. */
	static JSONObject type(Store store, JSONObject vehicle) {
		return store.find("vehicle_types", "v_type_id", vehicle.optString("vehicletype_id"));
	}

	/** FWPV, TWPV, PV or OTHER-SUB by the vehicle's type, "" when its type is unknown. */
	static String category(Store store, JSONObject vehicle) {
		JSONObject type = type(store, vehicle);
		return type == null ? "" : type.optString("category");
	}

	/** The company's driver whose plate is the vehicle's, or null. */
	static JSONObject driver(Store store, JSONObject vehicle) {
		for (JSONObject user : store.findAll("users", "plate_number", vehicle.optString("plate_number"))) {
			if (user.optInt("user_role") == 3 && user.optString("company_userid").equals(vehicle.optString("company_userid"))) {
				return user;
			}
		}
		return null;
	}

	static String address(double[] point) throws Exception {
		JSONObject place = GoogleApis.geocode(point).getJSONArray("results").optJSONObject(0);
		return place == null ? point[0] + "," + point[1] : place.getString("formatted_address");
	}

	/** "02:05PM", "02:05 PM" or "2:05 pm" as a time, null when it is none. */
	static LocalTime time(String text) {
		try {
			return LocalTime.parse(text.replace(" ", "").toUpperCase(Locale.US), TIME_IN);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Minutes from the pickup to the return (dates "dd-MM-yyyy"), 0 when either can't be read. */
	static long minutes(String pickupDate, LocalTime pickup, String returnDate, LocalTime back) {
		try {
			return Duration.between(LocalDate.parse(pickupDate.trim(), FULL_DATE).atTime(pickup),
					LocalDate.parse(returnDate.trim(), FULL_DATE).atTime(back)).toMinutes();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Whether the time lies in a window "hh:mma to hh:mma" (which may run past midnight). */
	static boolean within(String window, LocalTime time) {
		String[] ends = window.toUpperCase(Locale.US).split("TO");
		LocalTime start = ends.length == 2 ? time(ends[0]) : null, end = ends.length == 2 ? time(ends[1]) : null;
		if (start == null || end == null) {
			return true;
		}
		return start.isBefore(end) ? !time.isBefore(start) && time.isBefore(end) : !time.isBefore(start) || time.isBefore(end);
	}
}
