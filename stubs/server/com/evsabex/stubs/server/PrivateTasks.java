// Stand-in server tasks: a private owner's (companyType 2) guest pickups, now and later, by one of its own drivers
// or vehicles, and the friends a user tracks.
//
// A guest pickup is a row of table "bookings" (see RideNowTasks) of kind "guest": bookId, kind, status "accepted",
// com_userId (the owner), driverid (the driver, role 3, or the vehicle, role 5, the owner chose), vehicleId (that
// driver's vehicle, by plate), passId (the guest's user id, "" for a guest who is no user), name, email and photo
// (the guest's), origin and destination ("lat,lng"), pickup_place, drop_place, noofpassenger, pickup_date and
// pickup_time (later pickups only: "MM/dd/yyyy", "hh:mm a"), create_date ("yyyy-MM-dd HH:mm:ss").
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.Locale;

class PrivateTasks {

	static void register(final TaxiServer server) {
		final Store store = server.store;

		// The owner's drivers and vehicles, for the guest pickup forms.
		server.task("getLoggedInDriverVehicleList", request -> {
			JSONArray drivers = new JSONArray(), vehicles = new JSONArray();
			for (JSONObject driver : FleetTasks.fleet(store, request, 3)) {
				drivers.put(new JSONObject().put("driver_id", "" + driver.get("user_id")).put("user_name", driver.get("user_name")));
			}
			for (JSONObject vehicle : FleetTasks.fleet(store, request, 5)) {
				vehicles.put(new JSONObject().put("user_id", "" + vehicle.get("user_id")).put("plate_number", vehicle.get("plate_number")));
			}
			return new JSONObject().put("fields", new JSONObject().put("driver", drivers).put("vehicle", vehicles));
		});

		server.task("immediatePickupNonCommercial", request -> pickup(store, request, false));
		server.task("laterPickupNonCommercial", request -> pickup(store, request, true));

		// The users that userId follows (table "friends" of addFriends), with their last position.
		server.task("getTrankingFriendsList", request -> {
			JSONArray friends = new JSONArray();
			for (JSONObject row : store.findAll("friends", "fuserid", request.get("userId"))) {
				JSONObject friend = store.user(row.get("frnd_follw_userid"));
				friends.put(FleetTasks.position(friend).put("frnd_follw_userid", "" + friend.get("user_id"))
						.put("user_role", friend.get("user_role")).put("user_name", friend.optString("user_name"))
						.put("plate_number", friend.optString("plate_number")));
			}
			return new JSONObject().put("fields", friends);
		});
	}

	/**
	 * A guest pickup by one of the owner's drivers or vehicles (driverId): stored, pushed to it with the guest (44
	 * now; later 3 to a driver, 33 to a vehicle) and to the guest with the driver and vehicle (2 now, 4 later). The
	 * guest is the user whose login or e-mail is guestEmailId; for a guest who is no user the owner is told instead.
	 */
	static JSONObject pickup(Store store, TaxiServer.Request request, boolean later) throws Exception {
		JSONObject taker = store.user(request.get("driverId"));
		JSONObject owner = taker == null ? null : store.user(taker.opt("company_userid"));
		LocalTime time = LaterTasks.time(request.get("pickupTime"));
		if (owner == null || request.get("name").trim().isEmpty() || later && time == null) {
			return new JSONObject().put("status", 0);
		}
		String email = request.get("guestEmailId").trim().toLowerCase();
		JSONObject guest = email.isEmpty() ? null : store.find("users", "autogen_email_id", email);
		guest = guest != null || email.isEmpty() ? guest : store.find("users", "user_email", email);
		boolean vehicleChosen = taker.getInt("user_role") == 5;
		JSONObject vehicle = vehicleChosen ? taker : store.find("vehicles", "plate_number", taker.optString("plate_number"));
		JSONObject driver = vehicleChosen ? LaterTasks.driver(store, taker) : taker;
		String photo = store.saveImage(request.get("image_path1"), "guest");
		photo = photo.isEmpty() && guest != null ? guest.optString("image_path") : photo;
		Object guestId = guest == null ? "" : guest.get("user_id");
		String origin = request.get("frlatitude") + "," + request.get("frlongitude");
		String destination = request.get("tolatitude") + "," + request.get("tolongitude");

		int bookId = store.nextId("bookings");
		JSONObject booking = new JSONObject().put("bookId", bookId).put("kind", "guest").put("status", "accepted")
				.put("com_userId", owner.get("user_id")).put("driverid", taker.get("user_id"))
				.put("vehicleId", vehicle == null ? "" : vehicle.get("user_id")).put("passId", guestId)
				.put("name", request.get("name").trim()).put("email", request.get("guestEmailId").trim()).put("photo", photo)
				.put("origin", origin).put("destination", destination).put("pickup_place", request.get("source"))
				.put("drop_place", request.get("destination")).put("noofpassenger", request.get("count"))
				.put("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		JSONObject toTaker = new JSONObject().put("notify", later ? vehicleChosen ? 33 : 3 : 44).put("book_id", bookId)
				.put("name", request.get("name").trim()).put("email", request.get("guestEmailId").trim())
				.put("pickup", request.get("source")).put("destination", request.get("destination")).put("photo", photo)
				.put("nopass", request.get("count")).put("gestUserId", guestId)
				.put("radio_talk_id", (guest != null ? guest : owner).get("radio_talk_id"));
		JSONObject toGuest = new JSONObject().put("notify", later ? 4 : 2).put("book_id", bookId)
				.put("brand_name", vehicle == null ? "" : vehicle.optString("brand_name"))
				.put("plate_number", vehicle == null ? "" : vehicle.optString("plate_number"))
				.put("vehicle_image", vehicle == null ? "" : vehicle.optString("image_path"))
				.put("drivername", driver == null ? taker.optString("user_name") : driver.optString("user_name"))
				.put("drivermobile", driver == null ? "" : driver.optString("user_mobile_number"))
				.put("photo", driver == null ? "" : driver.optString("image_path"))
				.put("company_mobile", owner.optString("user_mobile_number")).put("driverId", taker.getInt("user_id"))
				.put("gestUserId", guestId).put("driver_radio_talk_id", taker.get("radio_talk_id"))
				.put("company_radio_talk_id", owner.get("radio_talk_id"));
		for (JSONObject details : new JSONObject[] {toTaker, toGuest}) {
			for (String field : new String[] {"frlatitude", "frlongitude", "tolatitude", "tolongitude"}) {
				details.put(field, request.get(field));
			}
			if (later) {
				details.put("pickupDate", request.get("pickupDate").trim()).put("pickupTime", time.format(LaterTasks.TIME_OUT));
			}
		}
		if (later) {
			booking.put("pickup_date", toTaker.get("pickupDate")).put("pickup_time", toTaker.get("pickupTime"));
		}
		store.table("bookings").add(booking);
		store.push(taker, toTaker);
		store.push(guest != null ? guest : owner, toGuest);
		return new JSONObject().put("status", 1).put("bookId", bookId);
	}
}
