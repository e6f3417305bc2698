// Stand-in server tasks: a ride now in progress (the driver's on-board and arrival steps, the figures both phones
// poll), the passenger's change of destination, and a next journey after a wait.
//
// Adds to the "bookings" rows (RideNowTasks): modify_status (the last status of updatemodifyTripStatus: "1" the
//   passenger asks to change the destination, "2" the driver has the passenger on board, "5" the ride has ended),
//   board_time and board_lat/board_lng (when and where the ride started), waiting_fare (the driver's text) and
//   waiting_seconds (the waiting amount), journey_status ("3" the next journey started, "111" the driver cancelled
//   it, "100" the passenger saw that), ride_cancel ("2" cancelled by the driver), parent (the booking a next
//   journey follows).
// Table "modify_requests", one row per booking: bookId, fare_details, latitude, longitude, destination,
//   passenger_id, driver_id, rejectstatus (0 asked, 1 refused, 2 accepted, 3 answer seen by the passenger,
//   4 withdrawn by the passenger).
package com.evsabex.stubs.server;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

class TripTasks {

	/** How near the destination (metres) counts as reached. */
	static final double NEAR = 100;

	static void register(final TaxiServer server) {
		final Store store = server.store;

		// The driver's steps ("2" on board, "5" arrived) and the passenger's wish to change the destination ("1").
		server.task("updatemodifyTripStatus", request -> {
			JSONObject booking = booking(store, request);
			if (booking == null || booking.optString("modify_status").equals("5")) {
				return new JSONObject().put("status", "0");
			}
			String status = request.get("status");
			if (status.equals("2") && !booking.has("board_time")) {
				board(store, booking, booking.optString("origin"));
			}
			if (status.equals("5")) {
				booking.put("status", "reached");
			}
			booking.put("modify_status", status);
			return new JSONObject().put("status", "1");
		});

		server.task("getmodifyTripStatus", request -> {
			JSONObject booking = booking(store, request);
			return new JSONObject().put("modify_status", booking == null ? "" : booking.optString("modify_status"));
		});

		// The running ride of a driver (or vehicle), else its latest booking if that ride has just ended (its
		// last figures): figures from the driver's last two fixes, where the ride started and the booking. No
		// such ride: a reply with "status" in it, as the app tests.
		server.task("getonboardtracking", request -> {
			String id = request.get("driverid");
			JSONObject ride = null, last = null;
			for (JSONObject booking : store.table("bookings")) {
				if (booking.optString("driverid").equals(id) || booking.optString("vehicleId").equals(id)) {
					last = booking;
					if (booking.has("board_time") && !booking.optString("modify_status").equals("5")) {
						ride = booking;
					}
				}
			}
			ride = ride == null && last != null && last.has("board_time") ? last : ride;
			JSONObject driver = store.user(id);
			if (ride == null || driver == null) {
				return new JSONObject().put("status", "0");
			}
			double[] start = {ride.getDouble("board_lat"), ride.getDouble("board_lng")};
			double[] here = driver.has("latitude") ? at(driver, "") : start;
			double[] to = GoogleApis.point(ride.optString("destination"));
			double remaining = to == null ? 0 : GoogleApis.metres(here, to), speed = 0;
			long stood = 0;
			if (driver.has("prev_latitude")) {
				double moved = GoogleApis.metres(at(driver, "prev_"), here);
				long seconds = (driver.getLong("location_time") - driver.getLong("prev_location_time")) / 1000;
				speed = seconds > 0 ? moved / seconds : 0;
				stood = moved < 1 ? (System.currentTimeMillis() - driver.getLong("prev_location_time")) / 1000 : 0;
			}
			JSONObject passenger = store.user(ride.opt("passId"));
			return new JSONObject().put("driverid", driver.get("user_id"))
					.put("waitingtime", String.format(Locale.US, "%d:%02d", stood / 60, stood % 60))
					.put("distanceremaining", km(remaining)).put("speed", String.format(Locale.US, "%.1f", speed))
					.put("fare", fare(ride)).put("totaldistance", km(GoogleApis.metres(start, here)))
					.put("destReached", remaining < NEAR ? 1 : 0)
					.put("psr_radio_talk_id", passenger == null ? "" : passenger.opt("radio_talk_id"));
		});

		// The passenger's new destination (rejectstatus 0) or its withdrawal (4).
		server.task("insertmodifyRejectDetails", request -> {
			JSONObject booking = booking(store, request);
			if (booking == null) {
				return new JSONObject().put("status", "0");
			}
			JSONObject change = store.find("modify_requests", "bookId", booking.get("bookId"));
			if (change == null) {
				change = new JSONObject().put("bookId", booking.get("bookId"));
				store.table("modify_requests").add(change);
			}
			for (String field : new String[] {"fare_details", "latitude", "longitude", "destination", "passenger_id", "driver_id"}) {
				change.put(field, request.get(field));
			}
			change.put("rejectstatus", request.getInt("rejectstatus", 0));
			if (change.getInt("rejectstatus") == 4) {
				answered(booking);
			}
			return new JSONObject().put("status", "1");
		});

		server.task("getmodifyRejectData", request -> {
			JSONObject change = store.find("modify_requests", "bookId", request.get("bookId"));
			if (change == null) {
				return new JSONObject().put("fields", "0");
			}
			JSONObject fields = new JSONObject();
			for (String field : new String[] {"rejectstatus", "fare_details", "destination", "latitude", "longitude"}) {
				fields.put(field, change.get(field));
			}
			return new JSONObject().put("fields", fields);
		});

		// The driver refuses (1) or accepts (2: the ride goes to the new destination at the amount offered); the
		// passenger then marks the answer seen (3), which only an answer can be.
		server.task("updatemodifyRejectStatus", request -> {
			JSONObject change = store.find("modify_requests", "bookId", request.get("bookId"));
			int status = request.getInt("status", -1), was = change == null ? -1 : change.getInt("rejectstatus");
			if (change == null || status == 3 && was != 1 && was != 2) {
				return new JSONObject().put("status", "0");
			}
			change.put("rejectstatus", status);
			JSONObject booking = booking(store, request);
			if ((status == 1 || status == 2) && booking != null) {
				answered(booking);
			}
			if (status == 2 && booking != null) {
				booking.put("destination", change.getString("latitude") + "," + change.getString("longitude"))
						.put("drop_place", change.getString("destination"));
				String amount = change.getString("fare_details").replace("Current Amount is :", "").trim();
				if (amount.matches("[0-9]+(\\.[0-9]+)?")) {
					booking.put("price", amount);
				}
			}
			return new JSONObject().put("status", "1");
		});

		server.task("getmodifyRejectStatus", request -> {
			JSONObject change = store.find("modify_requests", "bookId", request.get("bookId"));
			return new JSONObject().put("rejectstatus", change == null ? "" : change.get("rejectstatus").toString());
		});

		// The driver's waiting clock after a ride: its text and the amount so far.
		server.task("updateWaitingFare", request -> {
			JSONObject booking = booking(store, request);
			if (booking == null) {
				return new JSONObject().put("status", "0");
			}
			booking.put("waiting_fare", request.get("waitingfare")).put("waiting_seconds", request.get("waiting_seconds"));
			return new JSONObject().put("status", "1");
		});

		server.task("getWaitingFare", request -> {
			JSONObject booking = booking(store, request);
			JSONObject answer = new JSONObject().put("waiting_fare", "").put("waiting_seconds", "").put("jstatus", "");
			return booking == null ? answer : answer.put("waiting_fare", booking.optString("waiting_fare"))
					.put("waiting_seconds", booking.optString("waiting_seconds"))
					.put("jstatus", booking.optString("journey_status"));
		});

		// The passenger is on board for the next journey: a new booking from where the last one ended, its price
		// the last one's plus the waiting amount; the passenger's phone hears its id (push 24).
		server.task("createNewJourney", request -> {
			JSONObject last = booking(store, request);
			if (last == null) {
				return new JSONObject().put("status", "0");
			}
			double waiting = request.getDouble("waitingfare", 0);
			last.put("journey_status", "3").put("waiting_seconds", RideNowTasks.number(waiting));
			JSONObject next = new JSONObject(last.toString());
			for (Iterator<String> keys = last.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (key.startsWith("board_") || key.startsWith("waiting_") || key.endsWith("_status") || key.startsWith("ride_")) {
					next.remove(key);
				}
			}
			int bookId = store.nextId("bookings");
			next.put("bookId", bookId).put("parent", last.get("bookId")).put("origin", last.optString("destination"))
					.put("pickup_place", last.optString("drop_place")).put("destination", "").put("drop_place", "")
					.put("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			String price = last.optString("price");
			if (price.matches("[0-9]+(\\.[0-9]+)?")) {
				next.put("price", RideNowTasks.number(Double.parseDouble(price) + waiting));
			}
			board(store, next, next.getString("origin"));
			next.put("modify_status", "2");
			store.table("bookings").add(next);
			store.push(store.user(last.opt("passId")), new JSONObject().put("notify", 24).put("new_bookId", bookId));
			return new JSONObject().put("status", "1").put("new_bookId", bookId);
		});

		server.task("getNewjourneyStatus", request -> {
			JSONObject booking = booking(store, request);
			return new JSONObject().put("status", booking == null ? "" : booking.optString("journey_status"))
					.put("waiting_seconds", booking == null ? "" : booking.optString("waiting_seconds"));
		});

		// The driver gives up waiting: no next journey.
		server.task("cancelTrip", request -> {
			JSONObject booking = booking(store, request);
			if (booking == null || !booking.optString("passId").equals(request.get("passangerId"))) {
				return new JSONObject().put("fields", "0");
			}
			booking.put("ride_cancel", "2");
			return new JSONObject().put("fields", "1");
		});

		server.task("getRideStatus", request -> {
			JSONObject booking = booking(store, request);
			return new JSONObject().put("ride_cancel", booking == null ? "" : booking.optString("ride_cancel"));
		});

		server.task("updateJourneyStatus", request -> {
			JSONObject booking = booking(store, request);
			if (booking == null) {
				return new JSONObject().put("status", "0");
			}
			booking.put("journey_status", request.get("newstatus"));
			return new JSONObject().put("status", "1");
		});

		// Mails the passenger's family the tracking code of the ride (the driver's id, which TrackLovedOnes asks).
		server.task("sendmaillovedonce", request -> {
			JSONObject booking = booking(store, request);
			JSONObject passenger = booking == null ? null : store.user(booking.opt("passId"));
			if (passenger == null || passenger.optString("familyemailid").isEmpty()) {
				return new JSONObject().put("status", "0");
			}
			store.table("outbox").add(new JSONObject().put("to_email", passenger.getString("familyemailid"))
					.put("type", "lovedonce").put("bookId", booking.get("bookId"))
					.put("tracking_code", booking.get("driverid")).put("passenger", passenger.optString("user_name")));
			return new JSONObject().put("status", "1");
		});
	}

	static JSONObject booking(Store store, TaxiServer.Request request) {
		return store.find("bookings", "bookId", request.get("bookId").trim());
	}

	/** The ride starts now where its driver is (or at the given "lat,lng" when the driver has no fix). */
	static void board(Store store, JSONObject booking, String fallback) throws Exception {
		JSONObject driver = store.user(booking.opt("driverid"));
		double[] start = driver != null && driver.has("latitude") ? at(driver, "") : GoogleApis.point(fallback);
		booking.put("status", "onboard").put("board_time", System.currentTimeMillis())
				.put("board_lat", start == null ? 0 : start[0]).put("board_lng", start == null ? 0 : start[1]);
	}

	/** A change of destination is over: the ride goes on. */
	static void answered(JSONObject booking) throws Exception {
		if (booking.optString("modify_status").equals("1")) {
			booking.put("modify_status", "2");
		}
	}

	static double[] at(JSONObject user, String prefix) {
		return new double[] {user.optDouble(prefix + "latitude"), user.optDouble(prefix + "longitude")};
	}

	static String km(double metres) {
		return String.format(Locale.US, "%.2f", metres / 1000);
	}

	/** A fixed price (with any waiting amount already in it), or "0" for a ride paid by the meter. */
	static String fare(JSONObject ride) {
		String price = ride.optString("price");
		return price.matches("[0-9]+(\\.[0-9]+)?") ? price : "0";
	}
}
