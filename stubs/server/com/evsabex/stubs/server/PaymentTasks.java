// Stand-in server tasks: the end of a ride (payment in cash or through a payment page, completion, the company's
// credit and the driver's rating).
//
// A booking row (table "bookings") gains: paid (true once paid), payment_master_id (the payment of a page, table
// "payments" of PaymentPages), paid_amount, payer and payer_email (a cash payment), status "completed".
// Table "credit_notes": cid (the company's user id), amount (its total). Table "ratings": driverId, rate.
package com.evsabex.stubs.server;

import org.json.JSONObject;

class PaymentTasks {

	static void register(final TaxiServer server) {
		final Store store = server.store;

		// The passenger's billing details (city, state and zip only when the user row has them).
		server.task("getPassengerDetails", request -> {
			JSONObject user = store.user(request.get("userId"));
			if (user == null) {
				return new JSONObject().put("fields", "0");
			}
			return new JSONObject().put("fields", new JSONObject().put("name", user.optString("user_name"))
					.put("email", user.optString("user_email")).put("mobileno", user.optString("user_mobile_number"))
					.put("address", user.optString("user_address")).put("city", user.optString("city"))
					.put("state", user.optString("state")).put("zip", user.optString("zip")));
		});

		// Paid to the driver in cash, or through PayPal's page for a ride now: the booking is paid.
		server.task("cashPaymentAddAmount", request -> {
			JSONObject booking = store.find("bookings", "bookId", request.get("bookId"));
			if (booking == null) {
				return new JSONObject().put("status", 0);
			}
			booking.put("paid", true).put("paid_amount", request.get("Price")).put("payer", request.get("passengerName"))
					.put("payer_email", request.get("passengerEmail"));
			return new JSONObject().put("status", 1);
		});

		server.task("paymentMasterUpdateBookId", request ->
				new JSONObject().put("status", link(store, request.get("payment_master_id"), request.get("bookId")) ? 1 : 0));

		server.task("checkPaymentDone", request -> {
			JSONObject booking = store.find("bookings", "bookId", request.get("bookId"));
			return new JSONObject().put("status", booking != null && booking.optBoolean("paid") ? 1 : 0);
		});

		server.task("updateRidecomplete", request -> {
			JSONObject booking = store.find("bookings", "bookId", request.get("bookId"));
			if (booking == null) {
				return new JSONObject().put("status", 0);
			}
			booking.put("status", "completed");
			return new JSONObject().put("status", 1);
		});

		server.task("updateCreditNote", request -> {
			JSONObject company = store.user(request.get("cid"));
			if (company == null || company.optInt("user_role") != 2) {
				return new JSONObject().put("status", 0);
			}
			JSONObject note = store.find("credit_notes", "cid", company.get("user_id"));
			if (note == null) {
				note = new JSONObject().put("cid", company.get("user_id")).put("amount", 0.0);
				store.table("credit_notes").add(note);
			}
			note.put("amount", note.getDouble("amount") + request.getDouble("amount", 0));
			return new JSONObject().put("status", 1);
		});

		// A passenger's rate of the driver (or vehicle) of a ride; push 6 sends the driver's average.
		server.task("driverRating", request -> {
			JSONObject driver = store.user(request.get("driverId"));
			double rate = request.getDouble("rate", -1);
			if (driver == null || rate < 0 || rate > 5) {
				return new JSONObject().put("status", 0);
			}
			store.table("ratings").add(new JSONObject().put("driverId", driver.get("user_id")).put("rate", rate));
			return new JSONObject().put("status", 1);
		});
	}

	/** Links a paid payment of a page to a booking, which is then paid; false when there is no such payment. */
	static boolean link(Store store, String paymentMasterId, Object bookId) throws Exception {
		JSONObject payment = store.find("payments", "payment_master_id", paymentMasterId);
		JSONObject booking = store.find("bookings", "bookId", bookId);
		if (payment == null || booking == null || !payment.optString("status").equals("paid")) {
			return false;
		}
		payment.put("book_ride_id", booking.get("bookId"));
		booking.put("payment_master_id", payment.get("payment_master_id")).put("paid", true);
		return true;
	}
}
